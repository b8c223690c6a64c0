/*
 * Binds a field decoded as an int, both as a statement parameter and as a literal. Both paths read
 * value, so a subclass that overrides it changes the number used in each.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class IntFieldParameter extends FieldParameter {
  public IntFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    stmt.setInt(param, value(txn));
    return param + 1;
  }
  protected int value(Transaction txn) {
    return field.decodeInt(txn);
  }
  @Override
  protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
    sb.append(value(txn));
  }
}

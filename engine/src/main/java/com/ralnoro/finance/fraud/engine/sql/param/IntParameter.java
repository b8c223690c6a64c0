/*
 * Binds either a fixed int or a per-transaction int from a subclass that overrides value. The
 * binding and literal methods are final, so both always go through value.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class IntParameter extends SqlParam {
  private final int value;
  /**
   * For subclasses that override value. The stored constant defaults to 0 and is returned only if
   * value is not overridden.
   */
  protected IntParameter(ColumnInfo column) {
    this(column,0);
  }
  public IntParameter(ColumnInfo column, int value) {
    super(column);
    this.value = value;
  }

  @Override
  protected final int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    stmt.setInt(param, value(txn));
    return param + 1;
  }
  protected int value(Transaction txn) {
    return value;
  }
  @Override
  protected final void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
    sb.append(value(txn));
  }
}

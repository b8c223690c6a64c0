/*
 * Supplies the transaction's message API encoding value as a string. It is bound with setString or
 * written as a quoted literal, and it applies to every transaction because it reads no field that
 * could be missing.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class EncodingParameter extends SqlParam {
  public EncodingParameter(ColumnInfo columnInfo) {
    super(columnInfo);
  }
  @Override
  protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
    // The single quotes make the literal a string constant.
    sb.append('\'');
    sb.append(txn.getMessageApiEncoding().encoding.sqlValue);
    sb.append('\'');
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    stmt.setString(param, txn.getMessageApiEncoding().encoding.sqlValue);
    return param + 1;
  }
  @Override
  public boolean appliesTo(Transaction txn) {
    // Always true: unlike FieldParameter, nothing here depends on a field being present.
    return true;
  }
}

/*
 * Turns a field's decoded millisecond time into a SQL date. The date is either bound with setDate
 * or written into the statement text as a DATE'yyyy-mm-dd' literal.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DateFieldParameter extends FieldParameter {
  public DateFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    Date date = new Date(field.decodeMilliTime(txn));
    stmt.setDate(param, date);
    return param + 1;
  }
  @Override
  protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
    sb.append("DATE'");
    // Reuses the connection's Date object instead of allocating a new one, and overwrites its time
    // on each call. Appending converts it to text at once, so later reuse does not change what was
    // already written.
    Date date = cnxn.date;
    date.setTime(field.decodeMilliTime(txn));
    // java.sql.Date.toString prints yyyy-mm-dd, which forms the body of the literal.
    sb.append(date);
    sb.append('\'');
  }
}

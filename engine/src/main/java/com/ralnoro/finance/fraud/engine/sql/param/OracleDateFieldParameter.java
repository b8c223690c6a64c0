/*
 * Date binding for Oracle. The field's millisecond time becomes an oracle.sql.DATE bound with
 * setDATE, or a DATE'yyyy-mm-dd' literal built from the connection's reusable Date. Nulls are
 * bound with the Types.DATE code stored on the column, and each binding method casts the statement
 * to OraclePreparedStatement.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.DATE;

public class OracleDateFieldParameter extends FieldParameter {
  public OracleDateFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
    // Written into the ColumnInfo passed in so that setNull can read it back.
    columnInfo.databaseSpecificType = Types.DATE;
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    Date date = new Date(field.decodeMilliTime(txn));
    ((OraclePreparedStatement)stmt).setDATE(param, new oracle.sql.DATE(date));
    return param + 1;
  }
  @Override
  protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
    sb.append("DATE'");
    // The connection's Date is reused rather than allocated. Appending turns it into text at once,
    // so later reuse does not alter what was written.
    Date date = cnxn.date;
    date.setTime(field.decodeMilliTime(txn));
    sb.append(date);
    sb.append('\'');
  }
  @Override
  protected int setNull(int param, PreparedStatement stmt, SqlConnection cnxn) throws SQLException {
    // pass the column's type explicitly
    ((OraclePreparedStatement)stmt).setNull(param, columnInfo.databaseSpecificType);
    return param + 1;
  }
}

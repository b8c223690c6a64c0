/*
 * Binds a field's decoded millisecond time as a java.sql.Timestamp through the Oracle statement
 * interface. The literal text is produced by the connection's appendTimestampAsLiteral rather than
 * here. Nulls are bound with the Types.TIMESTAMP code stored on the column.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;

public class OracleTimestampFieldParameter extends FieldParameter {
  public OracleTimestampFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
    // Set on the ColumnInfo passed in so that setNull can pass it to the driver.
    columnInfo.databaseSpecificType = Types.TIMESTAMP;
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    Timestamp ts = new Timestamp(field.decodeMilliTime(txn));
    ((OraclePreparedStatement) stmt).setTimestamp(param, ts);
    return param + 1;
  }
  @Override
  protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
    // SqlConnection, not this class, defines the literal's text format.
    cnxn.appendTimestampAsLiteral(sb, field.decodeMilliTime(txn));
  }
  @Override
  protected int setNull(int param, PreparedStatement stmt, SqlConnection cnxn) throws SQLException {
    ((OraclePreparedStatement) stmt).setNull(param, columnInfo.databaseSpecificType);
    return param + 1;
  }
}

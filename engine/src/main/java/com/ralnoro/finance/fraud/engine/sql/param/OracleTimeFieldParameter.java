/*
 * Time binding for databases whose time values use the SAS epoch. The decoded millisecond time is
 * shifted by a fixed offset before it becomes a java.sql.Time, both for setTime and for a
 * TIME'hh:mm:ss' literal. Nulls use the column's stored Types.TIME code.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;

public class OracleTimeFieldParameter extends TimeFieldParameter {
  /**
   * Package-private; OracleTimestampField.create builds it when the database reports
   * timeUsesSasEpoch.
   */
  OracleTimeFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
    columnInfo.databaseSpecificType = Types.TIME;
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    // 315619200000 ms: 1960-01-01 (SAS epoch) to 1970-01-01
    long mt = field.decodeMilliTime(txn) - 315619200000L;
    ((OraclePreparedStatement) stmt).setTime(param, new Time(mt));
    return param + 1;
  }
  @Override
  protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
    // Applies the same shift as setParameter0 so literal and bound values agree. For example, a
    // decoded value of 315619200000 plus 3600000 becomes a Time of 3600000 ms.
    long mt = field.decodeMilliTime(txn) - 315619200000L;
    sb.append("TIME'");
    // The connection's Time is reused, and appending turns it into text straight away.
    Time time = cnxn.time;
    time.setTime(mt);
    sb.append(time);
    sb.append('\'');
  }
  @Override
  protected int setNull(int param, PreparedStatement stmt, SqlConnection cnxn) throws SQLException {
    ((OraclePreparedStatement) stmt).setNull(param, columnInfo.databaseSpecificType);
    return param + 1;
  }
}

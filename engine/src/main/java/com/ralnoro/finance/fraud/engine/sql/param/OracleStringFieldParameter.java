/*
 * Binds a text field's trimmed decoded value through the Oracle setString. Nulls are bound with
 * the Types.VARCHAR code stored on the column. The literal form comes from StringFieldParameter.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;

public class OracleStringFieldParameter extends StringFieldParameter {
  public OracleStringFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
    columnInfo.databaseSpecificType = Types.VARCHAR;
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    StringBuilder sb = cnxn.sb;
    // The builder belongs to the connection and is reused. It must be emptied first, or the
    // previous value's text would come before this one.
    sb.setLength(0);
    field.decodeTrim(txn, sb);
    ((OraclePreparedStatement) stmt).setString(param, sb.toString());
    return param + 1;
  }
  @Override
  protected int setNull(int param, PreparedStatement stmt, SqlConnection cnxn) throws SQLException {
    // pass the column's type explicitly
    ((OraclePreparedStatement) stmt).setNull(param, columnInfo.databaseSpecificType);
    return param + 1;
  }
}

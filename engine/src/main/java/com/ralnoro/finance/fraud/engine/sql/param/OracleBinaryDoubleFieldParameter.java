/*
 * Binds a floating-point field as an Oracle BINARY_DOUBLE through the Oracle statement interface.
 * Nulls are bound with the driver type code stored on the column. Both methods cast the statement
 * to OraclePreparedStatement, so a statement of any other class throws ClassCastException.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BINARY_DOUBLE;

public class OracleBinaryDoubleFieldParameter extends FieldParameter {
  public OracleBinaryDoubleFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
    // The code is stored on the ColumnInfo passed in, and setNull reads this field rather than a
    // constant. Changing the value here therefore changes what null bindings send.
    columnInfo.databaseSpecificType = 101;
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    double d = field.getDouble(txn);
    // This check runs only when assertions are enabled.
    assert !Double.isNaN(d);
    ((OraclePreparedStatement)stmt).setBinaryDouble(param, new oracle.sql.BINARY_DOUBLE(d));
    return param + 1;
  }
  @Override
  protected int setNull(int param, PreparedStatement stmt, SqlConnection cnxn) throws SQLException {
    // pass the column's Oracle type explicitly
    ((OraclePreparedStatement)stmt).setNull(param, columnInfo.databaseSpecificType);
    return param + 1;
  }
}

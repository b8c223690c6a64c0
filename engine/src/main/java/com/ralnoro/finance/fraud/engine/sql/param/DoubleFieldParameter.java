/*
 * Binds a floating-point field with setDouble and moves the parameter index on by one.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DoubleFieldParameter extends FieldParameter {
  public DoubleFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    double d = field.getDouble(txn);
    // This check runs only when assertions are enabled; otherwise a NaN reaches setDouble
    // unchanged.
    assert !Double.isNaN(d);
    stmt.setDouble(param, d);
    return param + 1;
  }
}

/*
 * Binds a whole-number field, read with getLong, through setLong. The literal form is inherited,
 * so it prints the field's trimmed decoded text.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LongFieldParameter extends FieldParameter {

  public LongFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
    // Scale must be zero because the value is bound as a long; this is checked only when
    // assertions are enabled.
    assert column.scale == 0 : this + " " + column; 
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    long val = field.getLong(txn);
    stmt.setLong(param, val); 
    return param + 1;
  }
}

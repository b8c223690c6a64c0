/*
 * Binds a decimal column by reading the field as a double and passing it to setDouble, then
 * returns the next parameter index. The constructor logs the parameter and its column when debug
 * logging is on.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class BigDecimalFieldParameter extends FieldParameter {
  private static final Logger logger = Logger.getLogger(BigDecimalFieldParameter.class);
  
  public BigDecimalFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
    // The guard skips building the log string when debug logging is off.
    if (logger.isDebugEnabled())
      logger.debug(this + " " + columnInfo);
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    // set as a double, not as a BigDecimal
    double d = field.getDouble(txn);
    
    stmt.setDouble(param, d);
    return param + 1;
  }
}

/*
 * Binds a whole-number field as an Oracle NUMBER, built from a long or an int by the same rule
 * NumberFieldParameter uses. Nulls are bound as Types.NUMERIC, and both methods cast the statement
 * to OraclePreparedStatement.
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
import oracle.sql.NUMBER;

public class OracleNumberFieldParameter extends FieldParameter {
  public OracleNumberFieldParameter(ColumnInfo columnInfo, Field field) {
    super(columnInfo, field);
    columnInfo.databaseSpecificType = Types.NUMERIC;
  }
  protected NUMBER value(Transaction txn) {
    // Uses a long when the column allows more than nine digits and the field is binary or is text
    // longer than nine characters. For example, precision 10 with a text field of length 8 still
    // uses decodeInt.
    if (columnInfo.precision > 9 && (!field.format.isText  || field.length>9))
      return new NUMBER(field.getLong(txn));
    
    return new NUMBER(field.decodeInt(txn));
  }  
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    ((OraclePreparedStatement) stmt).setNUMBER(param, value(txn));
    return param + 1;
  }
  @Override
  protected int setNull(int param, PreparedStatement stmt, SqlConnection cnxn) throws SQLException {
    // pass the NUMBER type explicitly
    ((OraclePreparedStatement) stmt).setNull(param, Types.NUMERIC);
    return param + 1;
  }
}

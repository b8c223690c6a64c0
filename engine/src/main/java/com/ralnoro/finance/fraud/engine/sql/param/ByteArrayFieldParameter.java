/*
 * Binds a raw byte slice of a transaction segment. The bytes are copied into a new array and
 * handed to the database type's default bit storage, which does the binding and returns the next
 * parameter index.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ByteArrayFieldParameter extends FieldParameter {
  public ByteArrayFieldParameter(ColumnInfo column, Field field) {
    super(column, field);
  }
  @Override
  protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    byte[] seg = txn.getSegment(field.segmentType);
    byte[] b = new byte[field.length];
    // Copies field.length bytes starting at field.offset; for example, offset 10 and length 4 take
    // bytes 10 to 13. A segment shorter than offset plus length makes arraycopy throw
    // IndexOutOfBoundsException.
    System.arraycopy(seg,  field.offset,  b, 0,  b.length);
    // The returned index comes from the storage, so that storage decides how many placeholders are
    // filled.
    return cnxn.database.type.defaultBitStorage.setParameters(stmt, param, b);
  }
}

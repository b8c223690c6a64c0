/*
 * Long counterpart of IntParameter. It binds a fixed long, or whatever an overriding value returns
 * for each transaction, through final public setParameter0 and appendLiteral0, which both call
 * value.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LongParameter extends SqlParam {
  private final long value;
  /**
   * Used by subclasses that override value; the constant is then left at 0.
   */
  protected LongParameter(ColumnInfo column) {
    this(column,0);
  }
  public LongParameter(ColumnInfo column, long value) {
    super(column);
    this.value = value;
  }

  @Override
  public final int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
    stmt.setLong(param, value(txn));
    return param + 1;
  }
  protected long value(Transaction txn) {
    return value;
  }
  @Override
  public final void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
    sb.append(value(txn));
  }
}

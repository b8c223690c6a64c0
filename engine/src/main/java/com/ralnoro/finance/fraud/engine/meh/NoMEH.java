/*
 * Supplies an MEH with no database or config behind it: start does nothing, there are no table
 * stats, no connection and no transaction id factory, and both segment limits are fixed at 34.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.TransactionIdFactory;

public class NoMEH extends MEH {

  public NoMEH() {
    super(null, null, new Stats());
  }

  @Override
  public void start(ServerContext ctx) throws Exception {
  }

  @Override
  public TableStats[] fetchStats() {
    return new TableStats[0];
  }

  @Override
  protected MEHConnection createConnection() {
    return null;
  }

  @Override
  public TransactionIdFactory getTransactionIdFactory() {
    return null;
  }

  @Override
  public int getZSegmentLimit() {
    return 34;
  }

  @Override
  public int getVSegmentLimit() {
    return 34;
  }
}

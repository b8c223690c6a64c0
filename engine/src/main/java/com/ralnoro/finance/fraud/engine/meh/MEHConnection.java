/*
 * Abstract connection handle for an MEH; subclasses supply the MEH and implement fetch and store.
 * release returns the connection to the MEH's available pool, but once shutdown has run it does
 * nothing. shutdown discards the connection from that pool only once, then sets the flag.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import org.apache.log4j.Logger;

public abstract class MEHConnection {
  private static final Logger logger = Logger.getLogger(MEHConnection.class);

  private volatile boolean shutdown;

  /**
   * False for tables of type L. Otherwise it is true only when the transaction supplies a key
   * value for the segment.
   */
  protected boolean insertRequired(ServerTransaction txn, MEHSegment seg) {
    return (seg.table.type != MEHTable.Type.L) && hasMEHKey(txn, seg);
  }

  protected boolean hasMEHKey(ServerTransaction txn, MEHSegment seg) {
    return seg.hasKeyValue(txn);
  }

  protected MEHConnection() {}

  protected abstract MEH getMEH();

  protected abstract void fetch(ServerTransaction txn);

  protected abstract void store(ServerTransaction txn);

  public void release() {
    if (!this.shutdown) {
      getMEH().available.recycle(this);
    }
  }

  public void rollback() {
  }

  public synchronized void shutdown() {
    if (!this.shutdown) {
      logger.debug("closing");
      getMEH().available.discard(this);
      logger.info("closed");
      this.shutdown = true;
    }
  }
}

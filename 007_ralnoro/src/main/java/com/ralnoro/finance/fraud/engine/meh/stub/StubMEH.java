/*
 * Provides a MEH whose connection stores nothing and, on fetch, has each MEH segment of the
 * transaction add itself to that transaction. getConnection lazily creates one shared connection
 * under the instance lock, returns it on every call and records a zero wait in the stats. The pool
 * from constructPool creates connections the same way and does nothing on recycle. fetchStats
 * returns a new TableStats for each database table, in table order.
 */
package com.ralnoro.finance.fraud.engine.meh.stub;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHConfig;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.TableStats;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import java.beans.ConstructorProperties;

public class StubMEH extends MEH<MEHConnection, MEHConfig> {
  private MEHConnection connection;

  @ConstructorProperties("database")
  public StubMEH(MEHDatabase db) {
    super(db, new MEHConfig(), new Stats());
  }

  @Override
  protected MEHConnection createConnection() {
    return new MEHConnection() {
      @Override
      protected void store(ServerTransaction txn) {
      }

      @Override
      protected void fetch(ServerTransaction txn) {
        // Walks every segment array in order; a transaction with no segments is left unchanged.
        for (MEHSegment[] tsegs : txn.getMEHSegments()) {
          for (MEHSegment seg : tsegs) {
            seg.addSegment(txn);
          }
        }
      }

      @Override
      public StubMEH getMEH() {
        return StubMEH.this;
      }
    };
  }

  @Override
  public synchronized MEHConnection getConnection() {
    // A zero elapsed time is added, so no real wait is measured.
    stats.wait.addElapsedNanos(0L);
    if (connection == null) {
      connection = createConnection();
    }
    return connection;
  }

  @Override
  protected Pool<MEHConnection> constructPool() {
    return new Pool<MEHConnection>(1, false, 1, 1) {
      @Override
      protected MEHConnection create() {
        return StubMEH.this.createConnection();
      }

      @Override
      public void recycle(MEHConnection cnxn) {
      }
    };
  }

  @Override
  public void shutdown() {
  }

  @Override
  public TableStats[] fetchStats() {
    int tableCnt = database.tables.length;
    TableStats[] rv = new TableStats[tableCnt];
    for (int t = 0; t < tableCnt; ++t) {
      rv[t] = new TableStats(database.tables[t]);
    }
    return rv;
  }
}

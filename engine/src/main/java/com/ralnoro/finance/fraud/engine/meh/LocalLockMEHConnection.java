/*
 * Wraps a SQLMEH so that segment values are fetched and stored through the SQL MEH connection that
 * a fetch leaves on the transaction. fetchSegmentValues clears txn.meh, runs sqlFetch, keeps
 * whatever connection it set in sqlMeh and then restores this connection. store hands that held
 * connection to the SQL store and then releases this one. rollback and release act on the held SQL
 * connection before the superclass does.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

/**
 * A local MEH connection that fetches and stores segment values through
 * the SQL MEH connection.
 */
public class LocalLockMEHConnection extends LocalMEHConnection {

    private MEHConnection sqlMeh;

    public LocalLockMEHConnection(SQLMEH meh) {
        super(meh);
    }

    @Override
    public MEHCache.Value getCacheKeyValue(MEHCache cache,
                                           int hash,
                                           String key,
                                           int multiOrg,
                                           MEHSegment seg) {
        // Always returns null; this connection supplies no per-key cache value.
        return null;
    }

    @Override
    void fetchSegmentValues(ServerTransaction txn) {
        assert txn.meh == null || txn.meh == this;
        // Cleared so that sqlFetch can place its own connection on the transaction, which is
        // captured just below.
        txn.meh = null;
        try {
            assert this.sqlMeh == null;
            this.meh.sqlFetch(txn);
            this.sqlMeh = txn.meh;
        } finally {
            // Restored even when the fetch throws, so the transaction points back at this
            // connection.
            txn.meh = this;
        }
    }

    @Override
    protected void store(ServerTransaction txn) {
        try {
            txn.meh = this.sqlMeh;
            this.meh.store(txn);
        } finally {
            // sqlMeh is cleared before release() is called, so that call skips the SQL connection
            // and only runs the superclass release.
            this.sqlMeh = null;

            this.release();
            txn.meh = null;
        }
    }

    @Override
    public void rollback() {
        if (this.sqlMeh != null) {
            this.sqlMeh.rollback();
        }
        super.rollback();
    }

    @Override
    public void release() {
        if (this.sqlMeh != null) {
            this.sqlMeh.release();
            this.sqlMeh = null;
        }
        super.release();
    }

}

/*
 * Pools server transactions for the engine, sizing the pool from the OSE configuration. Each
 * created transaction receives a context from the context factory. Its release first runs the
 * transaction's own release and then hands it back to this pool through recycle.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Pooled;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.Factory;

public class OSETransactionFactory extends Pool<ServerTransaction> {

    protected final Factory<TransactionContext> contextFactory;

    protected final OSE ose;

    protected final Action executeAction;

    public OSETransactionFactory(Factory<TransactionContext> contextFactory, OSE ose, Action executeAction) {
        // Pool capacity, fairness of its lock and thread core count all come from OSEConfig.
        super(ose.config.transactionFactoryCapacity,
              ose.config.transactionFactoryFairLock,
              ose.config.threadCoreCount,
              0);
        this.contextFactory = contextFactory;
        this.ose = ose;
        this.executeAction = executeAction;
    }

    @Override
    public ServerTransaction create() {
        ServerTransaction rv = new PooledOSETransaction(ose, executeAction);
        // The context is assigned only here, once per created transaction, so a recycled
        // transaction keeps the same context.
        rv.context = contextFactory.next();
        return rv;
    }

    protected final class PooledOSETransaction extends ServerTransaction implements Pooled {

        public PooledOSETransaction(OSE ose,Action executeAction) {
            super(ose,executeAction);
        }

        /** Releases the transaction and returns it to the pool. */
        @Override
        public void release() {
            super.release();
            // super.release finishes before recycle, so the transaction's own cleanup is done
            // before another thread can take it from the pool.
            recycle(this);
        }
    }
}

package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Pooled;

/**
 * I manage pooling of transactions so that transaction instances can be reused.
 */
public class OSETransactionFactory extends Pool<ServerTransaction> {
    protected final OSE ose;
    protected final Action executeAction;

    public OSETransactionFactory(OSE ose, Action executeAction) {
        // Capacity and fairness come from config, with threadCoreCount as the concurrency level
        // and 0 initial instances.
        super(ose.config.transactionFactoryCapacity, ose.config.transactionFactoryFairLock, ose.config.threadCoreCount, 0);
        this.ose = ose;
        this.executeAction = executeAction;
    }

    @Override
    public ServerTransaction create() {
        // Instances are pooled transactions, so their release hands them back to this factory.
        return new PooledOSETransaction(ose, executeAction);
    }

    /** A pooled transaction that returns itself to the factory when released. */
    protected final class PooledOSETransaction extends ServerTransaction implements Pooled {
        public PooledOSETransaction(OSE ose, Action executeAction) {
            super(ose, executeAction);
        }

        /**
         * The superclass release runs before recycle; once recycled, another thread may take this
         * instance immediately.
         */
        public void release() {
            super.release();
            OSETransactionFactory.this.recycle(this);
        }
    }
}

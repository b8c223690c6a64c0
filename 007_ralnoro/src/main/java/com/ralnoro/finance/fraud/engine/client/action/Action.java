/*
 * Base for per-transaction work: start is called once with a non-null context, execute runs for
 * each transaction, and shutdown and stats visiting do nothing unless overridden.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.Transaction;

public abstract class Action implements Shutdownable, Stat.Visitable {
    public static final Action[] EMPTY_ACTION_ARRAY = new Action[0];
    /**
     * A shared action that does nothing, for places that need an action but no work.
     */
    public static final Action NO_OP_ACTION = new Action() {
        public void execute(Transaction txn) { }
    };

    protected Action() { }

    public void start(StartContext ctx) throws Exception {
        assert ctx != null;
    }

    public void shutdown() { }

    public abstract void execute(Transaction txn);

    public void accept(Stat.Visitor visitor) { }
}

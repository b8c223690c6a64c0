/*
 * Base for actions that wrap another action: start, execute, accept and shutdown are each
 * forwarded unchanged to the wrapped delegate, so a subclass overrides only the calls it needs to
 * change.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.transaction.Transaction;

public abstract class DelegatingAction extends Action {
	protected final Action delegate;
	
	public DelegatingAction(Action action) {
		this.delegate = action;
	}
	@Override
	public void start(StartContext ctx) throws Exception {
		delegate.start(ctx);
	}

	@Override
	public void execute(Transaction txn) {
		delegate.execute(txn);
	}

	@Override
	public void accept(Stat.Visitor v) {
	    delegate.accept(v);
	}

	@Override
	public void shutdown() {
		delegate.shutdown();
	}
}

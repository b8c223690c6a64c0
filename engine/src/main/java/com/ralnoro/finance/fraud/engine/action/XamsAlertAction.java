/*
 * Defines an action whose start only delegates to the base class and whose execute leaves the
 * transaction unchanged.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class XamsAlertAction extends Action {

	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
	}

	@Override
	public void execute(Transaction txn) {
	}

}

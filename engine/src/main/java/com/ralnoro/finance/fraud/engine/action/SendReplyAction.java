/*
 * Casts the transaction to ServerTransaction and has it send its reply; any other Transaction type
 * fails the cast.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class SendReplyAction extends Action {

	@Override
	public void execute(Transaction txn) {
		final ServerTransaction stxn = (ServerTransaction)txn;
		stxn.sendReply();
	}

}

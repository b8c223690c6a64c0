/*
 * Fetches MEH data for the transaction by handing it to the MEH component reached through the
 * server transaction's ose reference; it keeps no state.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class MehFetchAction extends Action {
    
    @Override
    public void execute(final Transaction txn) {
        final ServerTransaction stxn = (ServerTransaction)txn;
	stxn.ose.meh.fetch(stxn);
    }
    
}

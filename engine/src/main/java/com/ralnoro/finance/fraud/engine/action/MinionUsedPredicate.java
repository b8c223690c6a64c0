/*
 * True exactly when the server transaction's sentToMinion flag is set; the cast assumes the engine
 * passes a ServerTransaction.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.Predicate;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class MinionUsedPredicate extends Predicate {
    
    @Override
    protected boolean evaluate0(final Transaction txn) {
        return ((ServerTransaction)txn).sentToMinion;
    }
    
}

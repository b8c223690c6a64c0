/*
 * Sends a Stat.Reset visitor through the OSE each time it executes. The OSE reference is captured
 * in start, so start must run before execute.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class ResetStatistics extends Action {
    
    private OSE ose;
    
    @Override
    public void start(final StartContext ctx) {
        ose = ((ServerContext)ctx).ose;
    }
    
    @Override
    public void execute(final Transaction txn) {
        ose.accept(new Stat.Reset());
    }
    
}

/*
 * Adds the Python elapsed time of each transaction that has a python value to a named elapsed-time
 * statistic, and lets stat visitors reach that statistic.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.action.ActionPrinter;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public final class ElapsedPythonTimeAction extends Action {
    private final ElapsedTimeStats stats;

    @ConstructorProperties({"statName"})
    public ElapsedPythonTimeAction(String stats){
        this.stats = new ElapsedTimeStats(stats);
    }

    @Override
    public void accept(Stat.Visitor v) {
        v.visit(stats);
    }

    @Override
    public void execute(Transaction txn) {
        // The cast fails with a ClassCastException for any transaction that is not a
        // ServerTransaction.
        var stxn = (ServerTransaction)txn;
        // Transactions without a python value add nothing, so the statistic covers only
        // transactions that had one.
        if( stxn.python != null ) {
            // elapsedPythonTime() is treated as milliseconds and scaled for the statistic, e.g. 12
            // ms becomes 12,000,000 ns.
            var elapsedNanos = TimeUnit.MILLISECONDS.toNanos(stxn.elapsedPythonTime());
            if(stats != null){
                stats.addElapsedNanos(elapsedNanos);
            }
        }
    }

    @Override
    public void print(ActionPrinter p) {
        p.print("Elapsed Python Time ");
        if(stats != null){
            p.printQuotedString(stats.getName());
            p.print(" >???? ");
        }
    }
}

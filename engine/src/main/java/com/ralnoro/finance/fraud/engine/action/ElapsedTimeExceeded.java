/*
 * A predicate that holds once a transaction's total elapsed time since it started is greater than
 * a fixed timeout given in milliseconds.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.ActionPrinter;
import com.ralnoro.finance.fraud.engine.client.action.Predicate;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public class ElapsedTimeExceeded extends Predicate {
    private final String print;
    public final long timeoutNanos;

    @ConstructorProperties({"millis"})
    public ElapsedTimeExceeded(int millis){
        // This text is built once and appended after the base predicate's printed form.
        this.print = millis+"ms ";
        // For example, 250 ms becomes 250,000,000 ns, and the strict comparison in evaluate0 makes
        // an elapsed time exactly equal to this false.
        this.timeoutNanos = TimeUnit.MILLISECONDS.toNanos(millis);
    }

    @Override
    protected boolean evaluate0(Transaction txn) {
        return ((ServerTransaction)txn).getTotalElapsedNanos() > timeoutNanos;
    }

    @Override
    public void print(ActionPrinter p) {
        super.print(p);
        p.print(print);
    }
}

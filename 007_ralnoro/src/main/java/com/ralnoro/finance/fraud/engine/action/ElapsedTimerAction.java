package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.FieldAction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

/**
 * A non-Stat (JMX mbean) action to calculate the elapsed time of the transaction
 * so far, in the configured time unit (microseconds by default), and place the
 * result in the specified field. The field must be at least 4 bytes wide.
 */
public class ElapsedTimerAction extends FieldAction {
    /**
     * Defaults to microseconds and to the reset form of elapsedNanos.
     */
    private TimeUnit timeUnit = TimeUnit.MICROSECONDS;
    private boolean reset = true;

    @ConstructorProperties({"field"})
    public ElapsedTimerAction(String field) {
        super(field);
    }

    public void setReset(boolean b) {
        reset = b;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    @Override
    public void start(StartContext ctx) throws Exception {
        super.start(ctx);
        // The width is checked once at start, so a misconfigured field fails before any
        // transaction runs.
        if (targetField.length < 4) {
            throw new ConfigurationException(targetField.name + " isn't wide enough, " +
                    "at least 4 bytes are required");
        }
    }

    public void execute(Transaction txn) {
        ServerTransaction stxn = (ServerTransaction) txn;

        long elapsed = (reset ? stxn.elapsedNanos(System.nanoTime()) : stxn.elapsedNanos());
        // convert truncates toward zero, so 1,999,999 ns becomes 1999 µs.
        elapsed = timeUnit.convert(elapsed, TimeUnit.NANOSECONDS);
        targetField.encodeLong(stxn, elapsed);
    }
}

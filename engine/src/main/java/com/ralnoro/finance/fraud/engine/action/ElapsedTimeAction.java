/*
 * Measures how long a transaction has taken in nanoseconds, adds that to an optional elapsed-time
 * statistic, and can write it into a target field in a configurable time unit. Two setters choose
 * one of three sources: total time since the transaction started, the transaction's time up to
 * now, or its already recorded elapsed time. start must run before execute, because it derives the
 * unit conversion factor that execute divides by.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.ActionPrinter;
import com.ralnoro.finance.fraud.engine.client.action.FieldAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;

public final class ElapsedTimeAction extends FieldAction {
    /**
     * Null when built through the field-only constructor, in which case execute only writes the
     * field.
     */
    @CheckForNull
    private final ElapsedTimeStats stats;
    private boolean relativeToStartTime = false;
    private boolean updateTransactionElapsedTime = true;
    private TimeUnit fieldTimeUnit = TimeUnit.MICROSECONDS;
    /**
     * Holds 0.0 until start sets it from fieldTimeUnit.
     */
    private double nanosPerFieldTimeUnit;

    @ConstructorProperties({"stats", "field"})
    public ElapsedTimeAction(ElapsedTimeStats stats, @CheckForNull String field){
        super(field);
        this.stats = stats;
    }

    @ConstructorProperties({"stats"})
    public ElapsedTimeAction(ElapsedTimeStats stats){
        this(stats, (String)null);
    }

    @ConstructorProperties({"statName", "field"})
    public ElapsedTimeAction(String stats, String field){
        this(new ElapsedTimeStats(stats), field);
    }

    @ConstructorProperties({"field"})
    public ElapsedTimeAction(@CheckForNull String field){
        // The cast on null picks this constructor over the (String, String) one, since a bare null
        // would match both.
        this((ElapsedTimeStats)null, field);
    }

    /**
     * If true (default), the elapsed time is measured against the current time,
     * updating the transaction's elapsed time; otherwise the transaction's
     * current elapsed time is used.
     * @param b
     */
    public void setUpdateTransactionElapsedTime(boolean b) {
        updateTransactionElapsedTime = b;
    }

    /**
     * If true, the total elapsed time since the transaction started is used and
     * {@link #setUpdateTransactionElapsedTime(boolean)} has no effect.
     * @param b
     */
    public void setRelativeToArrivalTime(boolean b) {
        relativeToStartTime = b;
    }

    public void setFieldTimeUnit(TimeUnit timeUnit){
        // A null unit is rejected here at configuration time instead of failing later in start.
        Configurations.ensureNotNull("timeUnit", timeUnit);
        fieldTimeUnit = timeUnit;
    }

    @Override
    public void start(StartContext ctx) throws Exception {
        super.start(ctx);
        // For example, MICROSECONDS gives 1000.0 and MILLISECONDS gives 1,000,000.0.
        nanosPerFieldTimeUnit = fieldTimeUnit.toNanos(1);
    }

    @Override
    public void accept(Stat.Visitor v) {
        v.visit(stats);
    }

    @Override
    public void execute(Transaction txn) {
        long elapsedNanos;
        var stxn = (ServerTransaction)txn;
        // When relativeToStartTime is set, updateTransactionElapsedTime is never read.
        if(relativeToStartTime) {
            elapsedNanos = stxn.getTotalElapsedNanos();
        } else {
            elapsedNanos = updateTransactionElapsedTime
                    ? stxn.elapsedNanos(System.nanoTime())
                    : stxn.elapsedNanos();
        }

        if(stats != null){
            stats.addElapsedNanos(elapsedNanos);
        }
        if(targetField != null) {
            // Floating-point division keeps fractions: 2,500,000 ns in MICROSECONDS is 2500.0, and
            // 1,500 ns is 1.5.
            var d = elapsedNanos / nanosPerFieldTimeUnit;
            targetField.encodeDouble(txn, d);
        }
    }

    @Override
    public void print(ActionPrinter p) {
        p.print("ElapsedTime ");
        if(stats != null){
            p.printQuotedString(stats.getName());
        }
        // The inherited name is printed after " >" only when one is set.
        if(name != null) {
            p.print(" >"+name+" ");
        }
    }
}

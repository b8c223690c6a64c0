/*
 * Records elapsed times into an ElapsedTimeStats mbean through a delegate chosen by the
 * constructor. One delegate adds the gap between two numeric transaction fields; the other adds
 * the transaction's own elapsed nanos. The outer class only picks the delegate. Field lookup
 * happens in the delegate's start, which must run before execute, and accept exposes the stats to
 * Stat visitors.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public class ElapsedTimeStatisticAction extends DelegatingAction {
    /**
     * add the difference between time1 and time2 (in timeUnits) to the time Stat mbean
     */
    @ConstructorProperties({"stats", "timeField1", "timeField2", "timeUnit"})
    public ElapsedTimeStatisticAction(ElapsedTimeStats stats, String timeField1,
                                      String timeField2, TimeUnit timeUnit) {
        // The difference between the two fields is converted from timeUnit to nanos before it is
        // added.
        super(new TwoTimeFields(stats, timeField1, timeField2,
                timeUnit));
    }

    /**
     * add the elapsed nanos for the transaction to the time Stat mbean
     */
    @ConstructorProperties({"stats", "reset"})
    public ElapsedTimeStatisticAction(ElapsedTimeStats stats, boolean reset) {
        super(new ElapsedTime(stats, reset));
    }

    private static class ElapsedTime extends Action {
        private final ElapsedTimeStats stats;
        private final boolean reset;

        ElapsedTime(ElapsedTimeStats stat, boolean reset) {
            this.stats = stat;
            this.reset = reset;
        }

        @Override
        public void execute(Transaction txn) {
            long e;
            // With reset, the current nanoTime is passed to elapsedNanos; otherwise the
            // no-argument form is used. Either way the result is added as nanos.
            if (reset) {
                e = ((ServerTransaction) txn).elapsedNanos(System.nanoTime());
            } else {
                e = ((ServerTransaction) txn).elapsedNanos();
            }

            stats.addElapsedNanos(e);
        }

        /**
         * Visits this delegate's stats after whatever the parent visits.
         */
        public void accept(Stat.Visitor v) {
            super.accept(v);
            v.visit(this.stats);
        }
    }

    private static class TwoTimeFields extends Action {
        private final ElapsedTimeStats stats;
        private final String field1Name;
        private final String field2Name;
        private final TimeUnit timeUnit;
        private Field field1;
        private Field field2;

        TwoTimeFields(ElapsedTimeStats stat, String f1, String f2, TimeUnit timeUnit) {
            this.stats = stat;
            this.field1Name = f1;
            this.field2Name = f2;
            this.timeUnit = timeUnit;
        }


        @Override
        public void start(StartContext ctx) throws Exception {
            super.start(ctx);
            field1 = ctx.getMessageApiEncoding().api.getField(field1Name);
            field2 = ctx.getMessageApiEncoding().api.getField(field2Name);
        }

        @Override
        public void execute(Transaction txn) {
            // A transaction missing either field adds nothing to the stats.
            if ((field1.isMissing(txn) || field2.isMissing(txn))) return;

            long t1 = field1.decodeLong(txn);
            long t2 = field2.decodeLong(txn);
            // Adds t2 minus t1 in timeUnit: with MILLISECONDS, t1 1000 and t2 1250 add 250000000
            // nanos. If t2 is earlier, the negative value is passed on as is.
            stats.addElapsedNanos(timeUnit.toNanos(t2 - t1));
        }

        /**
         * Unlike ElapsedTime, this visits only its own stats and does not call the parent.
         */
        public void accept(Stat.Visitor v) {
            v.visit(this.stats);
        }
    }

}

/*
 * Base for actions that give a yes/no answer per transaction: a subclass supplies evaluate0, and
 * evaluate applies the invert flag and then counts the answer as true or false when the stat is
 * enabled. execute calls evaluate and drops the result, so a predicate can stand wherever a plain
 * action is expected. The counters reach stat visitors through accept, after the parent's own
 * stats.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.jmx.PredicateStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Predicate extends Action {
    /**
     * Shared instance whose evaluate0 always answers false.
     */
    public static final Predicate FALSE = new Predicate() {
        @Override
        protected boolean evaluate0(Transaction txn) { return false; }
    };

    private final MyStats stats = new MyStats("", "");
    //if true, flips result of evaluate0()
    boolean invert;

    public Stat getStats() { return stats; }

    /**
     *
     * @param invert if true, return "false" means predicate satisfied
     */
    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    @Override
    public final void execute(Transaction txn) {
        evaluate(txn);
    }

    public final boolean evaluate(Transaction txn) {
        // XOR flips the raw answer only when invert is set: invert true with evaluate0 true
        // returns false, and invert false returns evaluate0 unchanged.
        final boolean rv = invert ^ evaluate0(txn);
        if(stats.isEnabled())
            (rv?stats.trueCount:stats.falseCount).incrementAndGet();
        return rv;
    }

    protected abstract boolean evaluate0(Transaction txn);

    @Override
    public void accept(Stat.Visitor v) {
        super.accept(v);
        v.visit(stats);
    }

    private static class MyStats extends Stat {
        /**
         * Atomic counters, so increments from concurrent evaluate calls are not lost.
         */
        final AtomicLong trueCount = new AtomicLong();
        final AtomicLong falseCount = new AtomicLong();

        MyStats(String name, String desc) {
            super(name, desc, false);
        }

        @Override
        public void reset() {
            trueCount.set(0);
            falseCount.set(0);
        }

        @Override
        public Stat toJMX() {
            return new PredicateStats(name, description, trueCount.get(), falseCount.get());
        }

        @Override
        public void printValue(StringBuilder sb, PrintContext ctx) {
            PredicateStats.printValue(sb, ctx, trueCount.get(), falseCount.get());
        }
    }
}

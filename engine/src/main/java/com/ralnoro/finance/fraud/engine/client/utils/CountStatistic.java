/*
 * Counts events in an AtomicLong and exposes the count to the statistics framework for printing,
 * JMX snapshots, reset, and a difference against an earlier instance.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.jmx.CountStat;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;

import java.beans.ConstructorProperties;
import java.util.concurrent.atomic.AtomicLong;

public class CountStatistic extends Stat {

    /**
     * Public and possibly supplied by the caller, so several statistics can share one counter and
     * see each other's increments.
     */
    public final AtomicLong value;

    @ConstructorProperties({"name", "description"})
    public CountStatistic(String name, String desc) {
        this(name, desc, true, new AtomicLong());
    }

    public CountStatistic(String name) {
        this(name, name);
    }

    /** A null value gets a new counter. */
    public CountStatistic(String name, boolean isEnabled, AtomicLong value) {
        this(name, name, isEnabled, value == null ? new AtomicLong() : value);
    }

    public void increment() {
        value.incrementAndGet();
    }

    public void add(int delta) {
        value.addAndGet(delta);
    }

    public CountStatistic(String name, String desc, boolean isEnabled, AtomicLong value) {
        super(name, desc, isEnabled);
        this.value = value;
    }

    @Override
    public void reset() {
        value.set(0);
    }

    protected long value() {
        return value.get();
    }

    @Override
    public void printValue(StringBuilder sb, PrintContext ctx) {
        sb.append(ctx.printCount(value.get()));
    }

    @Override
    public CountStat toJMX() {
        return new CountStat(name, description, value());
    }

    @Override
    public CountStat remove(Stat stat) {
        // Subtracts the other instance's count from this one, e.g. 120 now and 100 earlier gives
        // 20; the argument must be a CountStatistic.
        final long cnt = value.get() - ((CountStatistic) stat).value.get();
        return new CountStat(name, description, cnt);
    }
}

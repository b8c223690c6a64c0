/*
 * Records elapsed times as a histogram of power-of-two buckets: a time is divided by scale and
 * placed in the bucket given by the base-2 logarithm of the result. An error count and the last
 * error are kept alongside the buckets. Counters are atomics and the other fields are volatile, so
 * threads record without locks. Callers either wrap work in execute, or take nanoTime before the
 * work and pass it to addElapsedTime after. Snapshots from the copy constructor and toJMX, and
 * differences from remove, feed reporting, while add merges another compatible histogram into this
 * one.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.SystemProperty;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import javax.annotation.concurrent.ThreadSafe;

import net.openhft.lang.Maths;

import org.apache.log4j.Logger;

@ThreadSafe
public class ElapsedTimeStats extends Stat {

    private final static Logger logger = Logger.getLogger(ElapsedTimeStats.class);

    /**
     * Parsed from SystemProperty values once at class initialisation; Integer.parseInt throws if
     * either value is not an integer.
     */
    public final static int defaultScale = Integer.parseInt(SystemProperty.ELAPSED_TIME_SCALE.value);
    public final static int defaultCount = Integer.parseInt(SystemProperty.ELAPSED_TIME_COUNT.value);

    private static void reset(AtomicLongArray buckets) {
        final int len = buckets.length();
        for (int i = 0; i < len; i++)
            buckets.set(i, 0);
    }

    final private int scale;
    /**
     * Index b counts samples whose scaled time falls in bucket b; the array length is fixed at
     * construction.
     */
    final private AtomicLongArray bucketsLog2;

    final private AtomicLong errorCount = new AtomicLong();
    /**
     * Wall-clock start of the current recording period; set at construction and by reset, and
     * zeroed when recording is disabled.
     */
    private volatile long startMilliTime;
    private volatile boolean enabled = true;

    private volatile Throwable lastError;

    public ElapsedTimeStats(ElapsedTimeStats that) {
        super(that.name, that.description);
        scale = that.scale;
        startMilliTime = that.startMilliTime;
        lastError = that.lastError;
        enabled = that.enabled;
        errorCount.set(that.errorCount.get());
        final int bucketCnt = that.bucketsLog2.length();
        bucketsLog2 = new AtomicLongArray(bucketCnt);
        for (int b = 0; b < bucketCnt; b++)
            bucketsLog2.set(b, that.bucketsLog2.get(b));
    }

    public ElapsedTimeStats(String name) {
        this(name, name);
    }

    @ConstructorProperties({"name", "description"})
    public ElapsedTimeStats(String name, String desc) {
        this(name, desc, defaultScale, defaultCount);
    }

    @ConstructorProperties({"name", "description", "scale", "count"})
    public ElapsedTimeStats(String name, String desc, int scale, int count) {
        super(name, desc, true);
        bucketsLog2 = new AtomicLongArray(count);
        this.scale = scale;
        startMilliTime = System.currentTimeMillis();
    }

    private static long unscaledBucketAverageNanos(int bucket) {
        final long x = 1L << bucket;
        // Representative unscaled time of bucket b, 2^b minus a quarter of it: bucket 0 gives 1
        // and bucket 3 gives 8 - 2 = 6.
        return x - (x >> 2);
    }

    public long totalNanos() {
        long total = 0;

        final int len = bucketsLog2.length();
        for (int b = 0; b < len; b++) {
            final long val = bucketsLog2.get(b);
            if (val != 0)
                total += val * unscaledBucketAverageNanos(b);
        }

        // Scale is applied once at the end: with scale 1000, four samples in bucket 3 give 4 * 6 *
        // 1000 = 24,000 ns.
        return total * scale;
    }

    @Override
    synchronized public void setEnabled(boolean enabled) {
        // Re-enabling after a disabled period clears all counts so old and new data don't mix;
        // enabling while already enabled keeps them.
        if (enabled) {
            if (!this.enabled)
                reset();
        }
        else {
            startMilliTime = 0;
        }
        this.enabled = enabled;
    }

    public void execute(Action action, Transaction txn) {
        // Only a normal return records a time; a RuntimeException or Error is counted and rethrown
        // unchanged.
        final long t = nanoTime();
        try {
            action.execute(txn);
            addElapsedTime(t);
        }
        catch (RuntimeException e) {
            error(e);
            throw e;
        }
        catch (Error e) {
            error(e);
            throw e;
        }
    }

    public long nanoTime() {
        // Returns -1 while disabled, which addElapsedTime ignores, so a start taken while disabled
        // is never recorded even if recording is enabled before the work ends.
        return enabled ? System.nanoTime() : -1;
    }

    public void error(Throwable t) {
        assert t != null;
        if (enabled) {
            errorCount.incrementAndGet();
            lastError = t;
        }
    }

    private long[] copyBuckets() {
        final long[] copy = new long[bucketsLog2.length()];
        for (int i = 0, len = copy.length; i < len; i++)
            copy[i] = bucketsLog2.get(i);
        return copy;
    }

    public long count() {
        long total = 0;
        final int len = bucketsLog2.length();
        for (int b = 0; b < len; b++)
            total += bucketsLog2.get(b);
        return total;
    }

    public long getStartMilliTime() {
        return startMilliTime;
    }

    @Override
    public void printValue(StringBuilder sb, PrintContext ctx) {
        long[] bkts = new long[bucketsLog2.length()];

        for (int b = 0, len = bkts.length; b < len; b++)
            bkts[b] = bucketsLog2.get(b);

        ctx.printBuckets(sb, bkts, scale, count());
    }

    @Override
    public com.ralnoro.finance.fraud.engine.client.jmx.ElapsedTimeStats toJMX() {
        String le = lastError == null ? null : lastError.toString();
        return new com.ralnoro.finance.fraud.engine.client.jmx.ElapsedTimeStats(name, description, enabled,
                scale, copyBuckets(), errorCount.get(), le, startMilliTime);
    }

    @Override
    public void reset() {
        reset(bucketsLog2);
        errorCount.set(0);
        lastError = null;
        startMilliTime = System.currentTimeMillis();
    }

    public void addElapsedTime(long sinceNanoTime) {
        if (enabled && sinceNanoTime > 0)
            addElapsedNanos(System.nanoTime() - sinceNanoTime);
    }

    private void assertCompatible(ElapsedTimeStats stats) {
        // Histograms only line up bucket for bucket when scale and bucket count match.
        if (stats.scale != scale || stats.bucketsLog2.length() != bucketsLog2.length())
            throw new IllegalArgumentException();
    }

    @Override
    public com.ralnoro.finance.fraud.engine.client.jmx.ElapsedTimeStats remove(Stat prev) {
        ElapsedTimeStats previous = (ElapsedTimeStats) prev;
        assertCompatible(previous);

        // Per-bucket difference against an earlier snapshot of the same statistic, e.g. 50 now and
        // 30 then gives 20.
        long[] buckets = new long[bucketsLog2.length()];
        for (int b = 0, len = buckets.length; b < len; b++)
            buckets[b] = bucketsLog2.get(b) - previous.bucketsLog2.get(b);

        // The last error is reported only if one exists and it is not the same object the earlier
        // snapshot held; the start time is reported as 0.
        final Throwable current = lastError;
        return new com.ralnoro.finance.fraud.engine.client.jmx.ElapsedTimeStats(name, description, isEnabled(), scale,
                buckets, errorCount.get() - previous.errorCount.get(),
                current != null && current != previous.lastError ? current.toString() : null, 0);
    }

    public void add(ElapsedTimeStats stats) {
        assertCompatible(stats);

        final int len = bucketsLog2.length();
        for (int b = 0; b < len; b++) {
            final long val = stats.bucketsLog2.get(b);
            bucketsLog2.addAndGet(b, val);
        }

        // Only bucket and error counts merge; lastError and startMilliTime stay this instance's
        // own.
        errorCount.addAndGet(stats.errorCount.get());
    }

    private int nanosToBucket(long nanos) {
        final long adj = nanos / scale;
        // A time below one scale unit lands in bucket 0; taking Maths.intLog2 as the floor base-2
        // logarithm, scale 1000 and 5,000 ns give adj 5 and bucket 2.
        return adj == 0 ? 0 : Maths.intLog2(adj);
    }

    /** Put an elapsed nano time in an appropriate bucket; overflows go into the last bucket. */
    public void addElapsedNanos(long nanos) {
        assert nanos >= 0 : nanos;

        int b = nanosToBucket(nanos);

        final int len = bucketsLog2.length();
        if (b >= len) {
            if (logger.isTraceEnabled())
                logger.trace(name + " OVERFLOW: " + nanos + " nanos, bucket " + b + ">=" + len);
            // Clamps rather than growing the array, e.g. with 20 buckets a computed bucket 25 is
            // counted in bucket 19, so the last bucket also holds every longer time.
            b = len - 1;
        }

        bucketsLog2.incrementAndGet(b);
    }

    public boolean isEmpty() {
        if (errorCount.get() != 0)
            return false;
        for (int i = 0, len = bucketsLog2.length(); i < len; i++)
            if (bucketsLog2.get(i) != 0)
                return false;
        return true;
    }
}

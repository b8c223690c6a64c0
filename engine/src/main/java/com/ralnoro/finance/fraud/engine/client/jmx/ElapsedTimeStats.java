/*
 * Keeps a histogram of elapsed times whose bucket b counts samples averaging about 0.75·2^b
 * unscaled units, with an error count and last error text. The stored scale converts unscaled
 * units to nanoseconds. Totals, averages, the median bucket and a bucket-based standard deviation
 * are all derived from the bucket counts. summary adds several histograms together, and remove
 * subtracts an earlier snapshot to give the activity between the two. printValue writes one line
 * through a print context and can compare the average against a matching stat in the context's
 * totals.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.Iterator;

/**
 * An object to capture an array of long statistics about some time related quantity. The statistics
 * are placed in buckets, with {@link #getBucketsLog2()} providing an array of bucket counts.
 * Generally the long value needs to be scaled to a time value (like milli or nano seconds).
 * 
 */
@UsedByFsm42M1WebApp
public class ElapsedTimeStats
extends Stat
{

    /**
     * Adds the bucket counts and error counts of every stat in the collection. Returns null for an
     * empty collection. Every stat must share the first stat's scale and bucket count, which the
     * asserts check only when assertions are enabled.
     */
    static public ElapsedTimeStats summary(String name, String desc, Collection<ElapsedTimeStats> stats)
    {
        if(stats.isEmpty()) return null;

        Iterator<ElapsedTimeStats> itr = stats.iterator();
        ElapsedTimeStats first = itr.next();
        // The first stat's array is cloned so that adding the other stats into it leaves that stat
        // unchanged.
        long[] summary = first.bucketsLog2.clone();
        ElapsedTimeStats ets;
        long errorCnt = first.errorCount;

        while(itr.hasNext()) {
            ets = itr.next();
            assert(first.scale == ets.scale);
            assert(summary.length == ets.bucketsLog2.length);
            errorCnt += ets.errorCount;
            // The left-hand summary[i] is evaluated before i++ on the right, so both sides use the
            // same index.
            for(int e = summary.length, i = 0; i < e;) summary[i] += ets.bucketsLog2[i++];
        }
        // The summary is always enabled, carries no last error and has a start time of 0.
        return new ElapsedTimeStats(name, desc, true, first.scale, summary, errorCnt, null, 0);
    }


    private final int scale;
    /**
     * The array passed to the constructor is stored as is, and getBucketsLog2 returns that same
     * array, so writing to it changes this stat.
     */
    private final long[] bucketsLog2;
    private final long errorCount;
    private final String lastError;
    private final long startMilliTime;

    /**
     * @param scale Multiplier converting the unscaled bucket values to nanoseconds. See
     *        {@link #bucketAverageNanos(int)}.
     */
    @ConstructorProperties({"name", "description", "enabled", "scale", "bucketsLog2", "errorCount", "lastError", "startMilliTime"})
public ElapsedTimeStats(String name, String desc, boolean enabled, int scale, long[] bucketsLog2, long errorCount, String lastError, long startMilliTime) {
        super(name, desc, enabled);
        this.scale = scale;
        this.bucketsLog2 = bucketsLog2;
        this.errorCount = errorCount;
        this.lastError = lastError;
        this.startMilliTime = startMilliTime;
    }


    /**
     * Convert a bucket id to an average value stored in the collection.
     */
    public long bucketAverageNanos(int bucket) { return unscaledBucketAverageNanos(bucket) * scale; }


    /**
     * For bucket 4, x is 16 and the result is 16 − 4 = 12, midway between 8 and 16. Buckets 0 and
     * 1 give 1 and 2, because x >> 2 is then 0.
     */
    static private long unscaledBucketAverageNanos(int bucket) {
        long x = 1L << bucket;
        return x - (x >> 2);
    }


    public boolean isEmpty() {
        for(long b : bucketsLog2) if(b != 0) return false;
        return true;
    }


    public long count() {
        long rv = 0;
        for(long b : bucketsLog2) rv += b;
        return rv;
    }


    /**
     * @deprecated Best to call {@link #totalNanos()} explicitly.
     */
    @Deprecated
    public long total() { return totalNanos(); }


    /**
     * Weights each bucket's unscaled average by its count and applies the scale once to the sum.
     * For example, buckets {0, 2, 1} at scale 1000 give (2·2 + 1·3)·1000 = 7000 ns.
     */
    public long totalNanos() {
        long rv = 0;
        for(int b = 0, e = bucketsLog2.length; b < e; b++) {
            long val = bucketsLog2[b];
            if(val != 0) rv += val * unscaledBucketAverageNanos(b);
        }
        return rv * scale;
    }


    public long[] getBucketsLog2() {
        return bucketsLog2;
    }


    public long getErrorCount() {
        return errorCount;
    }


    public String getLastError() {
        return lastError;
    }


    public int getScale() {
        return scale;
    }


    public long getStartMilliTime() {
        return startMilliTime;
    }


    /**
     * Returns the first bucket where the running count passes half the total. With buckets {3, 4,
     * 1}, m starts at 4, falls to 1, then to −3 at bucket 1. With no samples, m never drops below
     * zero and the AssertionError is thrown.
     */
    public int medianBucket() {
        long m = count() / 2;
        for(int e = bucketsLog2.length, i = 0; i < e; i++) {
            m -= bucketsLog2[i];
            if(m < 0) return i;
        }
        throw new AssertionError();
    }


    public long bucketAverageNanos() {
        long total = 0;
        long count = 0;
        for(int b = 0, e = bucketsLog2.length; b < e; b++) {
            long v = bucketsLog2[b];
            if(v > 0) {
                total += v * unscaledBucketAverageNanos(b);
                count += v;
            }
        }
        // The division is done in double before scaling, so a small average is not truncated to
        // zero by long division. An empty histogram gives 0.
        return count == 0 ? 0 : (long)((double)total / (double)count * (double)scale);
    }


    @Override
public void printValue(StringBuilder sb, Stat.PrintContext ctx) {

        long cnt = count();
        // A stat with no samples and no errors prints nothing unless the context asks for empty
        // stats.
        if(cnt == 0 && errorCount == 0 && !ctx.printEmpty) return;

        String printCnt = ctx.printCount(cnt);
        double bktAvgMillis = ((double)bucketAverageNanos()) / 1000000d;

        if(ctx.totals == null) {
            sb.append(String.format("  ~average: %,4.1fms  count:%s  errors: %,1d", bktAvgMillis, printCnt, errorCount));
        } else {
            // dl is the average in hundredths of a millisecond; 3.25 ms gives 325.
            long dl = Math.round(100d * bktAvgMillis);
            long cumulativeAvg = 0;
            ElapsedTimeStats t = (ElapsedTimeStats)ctx.totals.get(name);
            // Dividing nanoseconds by 10000 also gives hundredths of a millisecond. A total
            // average of 3,000,000 ns gives 300, so against dl = 325 the line prints +0.250. The
            // delta is left out when no total exists or the two values are equal.
            if(t != null) cumulativeAvg = Math.round((double)t.bucketAverageNanos() / 10000d);
            if(cumulativeAvg == 0 || dl == cumulativeAvg) sb.append(String.format("  ~average: %,4.1fms         count:%s  errors: %,1d",
                                          bktAvgMillis, printCnt, errorCount));
            else sb.append(String.format("  ~average: %,4.1fms %+,4.3f  count:%s  errors: %,1d", bktAvgMillis,
                                         ((double)(dl - cumulativeAvg) / 100d), printCnt, errorCount));
        }

        if(ctx.printStdDev) printStdDev(sb, bktAvgMillis);
        ctx.printBuckets(sb, bucketsLog2, scale, cnt);
    }


    private void printStdDev(StringBuilder sb, double bktAvgMillis) {

        // Only prints a value that is nonzero once rounded to thousandths. Otherwise the label is
        // followed by blanks in place of a number.
        if(bktAvgMillis != 0) {
            double d = standardDeviation(bktAvgMillis);
            if(Math.round(d * 1000) != 0) {
                sb.append(String.format("  stddev: %,.3f", standardDeviation(bktAvgMillis)));
                return;
            }
        }
        sb.append("  stddev:     ");
    }


    /**
     * Estimates the standard deviation in milliseconds from the bucket averages rather than from the
     * individual samples.
     */
    private double standardDeviation(double bktAvgMillis) {

        double sqrdDevSum = 0;
        long count = 0;
        for(int e = bucketsLog2.length, b = 0; b < e; b++) {
            long v = bucketsLog2[b];
            if(v > 0) {
                count += v;
                double millis = bucketAverageNanos(b) / 1.0e6d;
                double dev = millis - bktAvgMillis;
                sqrdDevSum += v * dev * dev;
            }
        }
        return count == 0 ? 0 : Math.sqrt(sqrdDevSum / (double)count);
    }


    /**
     * Requires the same scale and bucket count as this stat, and throws IllegalArgumentException
     * otherwise.
     */
    private void assertCompatible(ElapsedTimeStats stats)
    {
        if(stats.scale == scale
            && stats.bucketsLog2.length == bucketsLog2.length) return;
        throw new IllegalArgumentException();
    }


    @Override
public ElapsedTimeStats remove(Stat prev)
    {
        // prev must be an ElapsedTimeStats; any other Stat fails the cast with ClassCastException.
        ElapsedTimeStats p = (ElapsedTimeStats)prev;
        assertCompatible(p);

        long[] buckets = new long[bucketsLog2.length];
        for(int e = buckets.length, b = 0; b < e; b++) buckets[b] = bucketsLog2[b] - p.bucketsLog2[b];
        // Each bucket and the error count become this snapshot minus the earlier one. The last
        // error is dropped when it is null or is the same object as the earlier snapshot's, and
        // the start time is reset to 0.
        return new ElapsedTimeStats(name, description, isEnabled(), scale, buckets, errorCount - p.errorCount,
                                    lastError == null || lastError == p.lastError ? null : lastError.toString(), 0);
    }

}

package com.ralnoro.finance.fraud.engine.client.utils;

import com.google.common.primitives.Longs;
import com.ralnoro.finance.fraud.engine.client.SystemProperty;

import java.beans.ConstructorProperties;

import net.openhft.lang.Maths;

/**
 * Counts of elapsed times grouped into buckets by the log2 of the value divided by {@code scale}, so that a small
 * number of buckets covers a very wide range of times. Values below {@code scale} go into the lowest bucket.
 */
public class Log2Buckets {

    /**
     * Read once at class initialization. A non-numeric property fails initialization of this
     * class.
     */
    public static final int defaultScale = Integer.parseInt(SystemProperty.ELAPSED_TIME_SCALE.value);
    public static final int defaultCount = Integer.parseInt(SystemProperty.ELAPSED_TIME_COUNT.value);

    private final long[] buckets;
    /**
     * This is the scale of the measurements in {@code buckets}. For nanosecond, milliseconds or whatever.
     */
    public final int scale;

    public static int bucket(int scale, long val) {
        assert (val >= 0) : val;
        // Integer division sends values below scale to bucket 0. Scale must be nonzero.
        val /= scale;
        return val == 0 ? 0 : Maths.intLog2(val);
    }

    private static boolean compatible(Log2Buckets first, Log2Buckets second) {
        // Checked only when assertions are enabled. It otherwise returns true, so add and remove
        // do not check.
        assert (first.scale == second.scale);
        assert (first.buckets.length == second.buckets.length);
        return true;
    }

    /**
     * @param bucket the bucket to calculate the average for
     * @return an estimate of average unscaled value for a {@link #bucket}. Buckets are categorized by a log2(val)
     *             range and this for a given bucket returns an approximation of its middle value, computed as
     *             2^(b+1) - 2^(b-1)
     */
    public static long unscaledBucketAverage(int bucket) {
        // Equals 1.5 * 2^b. Example: b = 3 gives 16 - 4 = 12 for the range 8 to 15. b = 0 gives 2.
        final long x = 1L << (bucket + 1);
        return x - (x >> 2);
    }

    public Log2Buckets() {
        this(new long[defaultCount], defaultScale);
    }

    public Log2Buckets(Log2Buckets that) {
        // The clone gives independent counts. The array constructor stores the caller's array as
        // is.
        this.buckets = that.buckets.clone();
        this.scale = that.scale;
    }

    @ConstructorProperties({ "buckets", "scale" })
    public Log2Buckets(long[] buckets, int scale) {
        this.buckets = buckets;
        this.scale = scale;
    }

    /**
     * Returns the live array, so changes affect this instance.
     */
    public long[] getBuckets() {
        return buckets;
    }

    public int getScale() {
        return scale;
    }

    /**
     * Adds the counts of {@code that}, which is expected to have the same scale and bucket count.
     * 
     * @param that the buckets to add
     */
    public void add(Log2Buckets that) {
        assert (compatible(this, that));
        final long[] thatBuckets = that.buckets;
        for (int b = 0, length = thatBuckets.length; b < length; b++) {
            final long val = thatBuckets[b];
            // Zero or negative counts are skipped.
            if (val > 0)
                buckets[b] += val;
        }
    }

    /**
     * Adds a time measurement. Depends on {@link #bucket} and is useful for unit testing. {@link ElapsedTimeStats}
     * implements a thread-safe timer whereas {@link Log2Buckets} is not.
     * 
     * @param val the measured value, counted in its bucket
     */
    public void add(long val) {
        // Unlike ElapsedTimeStats, there is no clamping. A value past the last bucket throws
        // ArrayIndexOutOfBoundsException.
        final int b = bucket(scale, val);
        buckets[b]++;
    }

    /**
     * @return of estimated average values for all counts in {@link #buckets}, multiplied by the scale. Note that the
     *             result could be inaccurate for any single value, but accurate for the aggregate total.
     */
    public long bucketAverage() {
        long total = 0;
        long count = 0;
        for (int b = 0, length = buckets.length; b < length; b++) {
            final long v = buckets[b];
            if (v > 0) {
                total += v * unscaledBucketAverage(b);
                count += v;
            }
        }
        // Example: counts only in bucket 3 at scale 1000 give 12 * 1000 = 12000.
        return count == 0 ? 0 : (long)((double)total / (double)count * (double)scale);
    }

    public long getBucketCount() {
        long result = 0;
        for (long b : buckets) {
            result += b;
        }
        return result;
    }

    public long getBucketCount(int b) {
        return buckets[b];
    }

    public boolean isEmpty() {
        for (long b : buckets) {
            if (b != 0)
                return false;
        }
        return true;
    }

    public int length() {
        return buckets.length;
    }

    public int medianBucket() {
        // Returns the first bucket whose running count exceeds half the total. Example: counts [1,
        // 2, 1] give bucket 1. With no counts at all, it throws AssertionError.
        long m = getBucketCount() / 2;
        for (int i = 0, length = buckets.length; i < length; i++) {
            m -= buckets[i];
            if (m < 0)
                return i;
        }
        throw new AssertionError();
    }

    public void remove(Log2Buckets that) {
        assert (compatible(this, that));
        final long[] thatBuckets = that.buckets;
        for (int i = 0, length = buckets.length; i < length; i++) {
            final long val = thatBuckets[i];
            if (val > 0)
                buckets[i] -= val;
        }
    }

    /**
     * @return the deviation measure for a measurement set where {@code bktAvgMillis} is the bucketAverage represented
     *         in <em>millis</em>. The bucket values are converted to millis, which can be fractional.
     */
    public double standardDeviation(double bktAvgMillis) {
        double sqrdDevSum = 0;
        long count = 0;
        for (int b = 0, length = buckets.length; b < length; b++) {
            final long v = buckets[b];
            if (v > 0) {
                count += v;
                final long x = unscaledBucketAverage(b) * scale;
                // Treats scaled values as nanoseconds and divides by 1,000,000. Example: b = 3 at
                // scale 1000 is 12000 ns, or 0.012 ms.
                final double millis = (double)x / (double)(1000 * 1000);
                final double dev = millis - bktAvgMillis;
                sqrdDevSum += v * dev * dev;
            }
        }
        return count == 0 ? 0 : Math.sqrt(sqrdDevSum / (double)(count));
    }

    @Override
    public String toString() {
        return Longs.asList(buckets).toString();
    }

    public long total() {
        long result = 0;
        for (int b = 0, length = buckets.length; b < length; b++) {
            final long val = buckets[b];
            if (val > 0)
                result += val * unscaledBucketAverage(b);
        }
        // Same estimate as ElapsedTimeStats.totalNanos.
        return result * scale;
    }
}

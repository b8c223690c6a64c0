/*
 * Holds the tunable settings for the connection cache and its monitor as mutable atomics, with -1
 * or -2 used as "not configured". setReasonableValuesIfNecessary fills in the cache size and then
 * derives the minimum size, the per-interval open count and the open, get and put concurrency from
 * that size, replacing only values that are unset. toString prints every setting as a name and
 * value pair.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.StringHelper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DbCacheParams {
    /**
     * setReasonableValuesIfNecessary leaves this value untouched, so it keeps -2 unless it is set
     * elsewhere.
     */
    public final AtomicInteger dbLockTimeout = new AtomicInteger(-2);//pool
    public final AtomicInteger dbConnCacheSize = new AtomicInteger(-1);// pool
    public final AtomicInteger dbConnCacheMinSize = new AtomicInteger(-1);// pool, if not at least equal to this, open more
    public final AtomicInteger dbOpenConcurrently = new AtomicInteger(-1);// both
    public final AtomicInteger dbGetConcurrently = new AtomicInteger(-1);// both
    public final AtomicInteger dbPutConcurrently = new AtomicInteger(-1);// both
    public final AtomicInteger dbMonitorSchedFreqMs = new AtomicInteger(30000);
    public final AtomicInteger dbMonitorFillFreq = new AtomicInteger(18);// every 9 minutes
    public final AtomicInteger dbMonitorOpenPerIvl = new AtomicInteger(-1);//both
    public final AtomicInteger dbMonitorInitDelayMs = new AtomicInteger(0);// both
    public final AtomicBoolean dbMonitorTrace = new AtomicBoolean(false);// both
    public DbCacheParams() {}
    /**
     * Without this constructor, the size-dependent fields stay at -1 until
     * setReasonableValuesIfNecessary is called.
     */
    public DbCacheParams(int usesize) {
        this();
        this.setReasonableValuesIfNecessary(usesize);
    }
    /**
     * Example: useSize 10 with all fields unset gives a minimum size of 5, 5 opens per interval,
     * open concurrency 2, get concurrency 3 and put concurrency 5, because integer division
     * truncates before Math.round runs.
     */
    public void setReasonableValuesIfNecessary(int useSize) {
        int size = this.dbConnCacheSize.get();
        // Only a negative size is replaced, so an explicit 0 is kept and each derived value then
        // falls back to 1.
        if (size < 0) this.dbConnCacheSize.set(useSize);
        size = this.dbConnCacheSize.get();
        int pval = 0;
        pval = this.dbConnCacheMinSize.get();
        // Derived values are floored at 1, so a size of 1, where 1/2 is 0, still yields 1.
        if (pval <= 0) this.dbConnCacheMinSize.set(Math.max(1, Math.round(size / 2)));
        pval = this.dbMonitorOpenPerIvl.get();
        if (pval <= 0) this.dbMonitorOpenPerIvl.set(Math.max(1, Math.round(size / 2)));
        pval = this.dbOpenConcurrently.get();
        if (pval <= 0) this.dbOpenConcurrently.set(Math.max(1, Math.round(size / 5)));
        pval = this.dbGetConcurrently.get();
        if (pval <= 0) this.dbGetConcurrently.set(Math.max(1, Math.round(size / 3)));
        pval = this.dbPutConcurrently.get();
        if (pval <= 0) this.dbPutConcurrently.set(Math.max(1, Math.round(size / 2)));
    }
    @Override
    public String toString( ) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringHelper.toStringNameVal("taskDbConnCacheSize", this.dbConnCacheSize.get()));
        sb.append(StringHelper.toStringNameVal("taskDbConnCacheMinSize", this.dbConnCacheMinSize.get()));
        sb.append(StringHelper.toStringNameVal("taskDbConnOpenConcurrent", this.dbOpenConcurrently.get()));
        sb.append(StringHelper.toStringNameVal("taskDbConnGetConcurrent", this.dbGetConcurrently.get()));
        sb.append(StringHelper.toStringNameVal("taskDbConnPutConcurrent", this.dbPutConcurrently.get()));
        sb.append(StringHelper.toStringNameVal("monitorDbSchedFreqMs", this.dbMonitorSchedFreqMs.get()));
        sb.append(StringHelper.toStringNameVal("monitorDbFillFreq", this.dbMonitorFillFreq.get()));
        sb.append(StringHelper.toStringNameVal("monitorDbOpenPerIvl", this.dbMonitorOpenPerIvl.get()));
        sb.append(StringHelper.toStringNameVal("monitorDbInitDelayMs", this.dbMonitorInitDelayMs.get()));
        // The printed labels differ from the field names; for example, dbLockTimeout appears as
        // taskDbLockTimeoutSec.
        sb.append(StringHelper.toStringNameVal("taskDbLockTimeoutSec", this.dbLockTimeout.get()));
        sb.append(StringHelper.toStringNameVal("monitorDbTrace", this.dbMonitorTrace.get()));
        return sb.toString();
    }
}

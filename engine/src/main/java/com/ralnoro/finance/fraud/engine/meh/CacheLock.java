package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.OSE;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

public class CacheLock extends MEHCache.Key {

    private final ReentrantLock lock;

    /**
     * Counts every party that holds or waits for this lock. The entry leaves the lock map only
     * when the count drops to zero.
     */
    private final AtomicInteger referenceCount
        = new AtomicInteger(0);

    /**
     * This field is only valid if {@link #lock} is <em>held</em>!
     */
    @GuardedBy("lock")
    private volatile boolean isValid = true;

    private MEHCache.Value cacheValue;

    /**
     * @param hash a hash code derived from the MEH record identifier
     */
    public CacheLock(boolean fairLock,
                     int hash,
                     String key,
                     int multiOrg,
                     byte segIndex) {
        super(hash, key, multiOrg, segIndex);
        this.lock = new ReentrantLock(fairLock);
    }

    public void setCacheValue(MEHCache.Value value) {
        this.cacheValue = value;
    }

    public MEHCache.Value getCacheValue() {
        return this.cacheValue;
    }

    public void decrementRefCount() {
        this.referenceCount.decrementAndGet();
    }

    public void incrementRefCount() {
        this.referenceCount.incrementAndGet();
    }

    /**
     * Takes a reference before trying the lock, so the entry cannot be removed while this thread
     * waits. Returns false if the last holder already invalidated it; the caller still holds both
     * the lock and the reference.
     */
    public boolean lock(OSE ose, MEHCache.ContentiousKeyStats stats) {
        int refs = this.referenceCount.incrementAndGet();
        assert refs > 0 : refs;

        if (!this.lock.tryLock()) {
            stats.sampleKeysStat.add(this.key);

            // we are already holding a reference, so no thread can remove
            // the lock from the cache; i.e., if the lock is invalid, it will
            // still be invalid in the map with the same value once we acquire it
            long startNanos = stats.elapsedTimeStats.nanoTime();
            try {
                // While this thread blocks, the engine may raise its maximum thread pool size. The
                // size is lowered again once the lock is acquired or acquisition fails.
                if (ose.incrementMaximumThreadPoolSize(null)) {
                    try {
                        this.lock.lock();
                    } finally {
                        ose.decrementMaximumThreadPoolSize(null);
                    }
                } else {
                    this.lock.lock();
                }
            } catch (RuntimeException | Error e) {
                stats.elapsedTimeStats.error(e);
                this.referenceCount.decrementAndGet();
                throw e;
            }
            stats.elapsedTimeStats.addElapsedTime(startNanos);
        }
        // Read only after the lock is held, which is the only state in which it is meaningful.
        return this.isValid;
    }

    /**
     * Must be called by the lock holder. Drops one reference; invalidation happens before the
     * unlock, so the next thread to acquire sees isValid false.
     */
    public void unlockAndRemove(Map<CacheLock, CacheLock> lockMap) {
        int refCount = this.referenceCount.decrementAndGet();
        assert refCount >= 0;
        // With a null map, the last reference unlocks without invalidating or removing anything.
        if ((refCount == 0) && (lockMap != null)) {
            // if we are the last reference, then remove from
            // the key map and invalidate
            assert this.isValid == true;
            this.isValid = false;
            this.cacheValue = null;
            CacheLock cacheLock = lockMap.remove(this);
            assert cacheLock == this;
        }
        this.lock.unlock();
    }

    /**
     * Test whether the lock is free for an external thread to lock.
     */
    public boolean persistCompleted(ConcurrentMap<CacheLock, CacheLock> map) {
        boolean obtainedLock = this.lock.tryLock();
        if (obtainedLock) {
            this.unlockAndRemove(map);
        }
        return obtainedLock;
    }
}

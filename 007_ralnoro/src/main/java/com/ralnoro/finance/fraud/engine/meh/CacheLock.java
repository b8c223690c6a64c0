package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

/**
 * Per-key lock with a reference count. The last release invalidates the entry and removes it from
 * the lock map.
 */
public
class CacheLock extends MEHCache.Key {
	private final ReentrantLock lock;
	private final AtomicInteger referenceCount = new AtomicInteger(0);
	@GuardedBy(value="lock")
	private volatile boolean isValid = true;
	private MEHCache.Value cacheValue;

	public
	CacheLock(boolean fairLock, int hash,
			String key, int multiOrg, byte segmentIndex) {
		super(hash, key, multiOrg, segmentIndex);
		lock = new ReentrantLock(fairLock);
	}

	public
	void setCacheValue(MEHCache.Value value) {
		this.cacheValue = value;
	}

	public
	MEHCache.Value getCacheValue() {
		return cacheValue;
	}

	public
	void decrementRefCount() {
		referenceCount.decrementAndGet();
	}

	public
	void incrementRefCount() {
		referenceCount.incrementAndGet();
	}

	// Assumes lock is not held by this thread; returns whether the entry is still valid
	public
	boolean lock(SegmentType segmentType, MEHCache.ContentiousKeyStats stats) {
		assert ! lock.isHeldByCurrentThread();
		// The uncontended path skips timing. Only waits sample the key and record their elapsed
		// time.
		if (! lock.tryLock()) {
			long t = stats.elapsedTimeStats.nanoTime();
			try {
				stats.sampleKeysStat.add(key);
				lock.lock();
				stats.elapsedTimeStats.addElapsedTime(t);
			}
			catch (RuntimeException e) {
				stats.elapsedTimeStats.error(e);
			}
			catch (Error e) {
				stats.elapsedTimeStats.error(e);
			}
		}
		// Each successful lock() adds a reference that unlockAndRemove must release.
		referenceCount.incrementAndGet();
		// False means the last reference was already released and this instance left the map.
		return isValid;
	}

	// Assumes lock is now locked by this thread
	public
	void unlockAndRemove(Map<CacheLock,CacheLock> lockMap) {
		int refCount = referenceCount.decrementAndGet();
		assert (refCount >= 0);
		// With a null lockMap the count drops, but the entry is never invalidated or removed.
		if (refCount == 0 && lockMap != null) {
			assert isValid;
			isValid = false;
			cacheValue = null;
			CacheLock cacheLock = lockMap.remove(this);
			assert (cacheLock == this);
		}
		// Unlocks last, so invalidation and removal finish while the lock is still held.
		lock.unlock();
	}

	/**
	 * Tries to take the lock without waiting. If it is obtained, one
	 * reference is released and the entry is removed from lockMap once
	 * no references remain.
	 *
	 * @param lockMap
	 * @return whether the lock was obtained
	 */
	public
	boolean persistCompleted(ConcurrentMap<CacheLock,CacheLock> lockMap) {
		boolean obtainedLock = lock.tryLock();
		if (obtainedLock)
			unlockAndRemove(lockMap);
		return obtainedLock;
	}
}

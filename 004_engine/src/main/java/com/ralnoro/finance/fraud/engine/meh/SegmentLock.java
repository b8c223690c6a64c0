/*
 * A per-key mutex shared by all transactions locking the same segment key; equality is inherited
 * from the key, so one instance lives in the lock map and callers queue on it. The reference count
 * covers the holder plus every waiter: lock raises it, a failed wait lowers it, and unlock lowers
 * it on release. At zero the lock is invalidated and purged from the map before release, so a late
 * caller gets false and looks again.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

public class SegmentLock extends SegmentLocks.Key {
	
	private final AtomicInteger referenceCount;
	/**
	 * Fair, so waiters on a contended key acquire it in arrival order.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);
	
	@GuardedBy("lock")
	private volatile boolean isValid = true;
	
	/**
	 * Built already held by the creating thread with one reference, so whoever inserts it into the
	 * map owns it at once.
	 */
	SegmentLock(ServerTransaction txn, MEHSegment seg) {
		super(txn, seg);
		referenceCount = new AtomicInteger(0);
		referenceCount.incrementAndGet();
		lock.lock();
	}
	
	private boolean tryLock(long timeoutNanos) throws InterruptedException {
		return lock.tryLock(timeoutNanos, TimeUnit.NANOSECONDS);
	}
	
	private void waitForLock(long timeoutNanos, ServerTransaction txn, MEHSegment seg, SegmentLocks.ContentiousKeyStats stats) throws InterruptedException, TimeoutException {
		stats.sampleKeysStat.add(this);
		long t = stats.elapsedTimeStats.nanoTime();
		try {
			// When this returns true the matching decrement runs in finally, so it is undone on
			// timeout or interrupt as well.
			if (txn.ose.incrementMaximumThreadPoolSize(seg)) {
				try {
					if (!tryLock(timeoutNanos)) {
						throw new TimeoutException();
					}
				} finally {
					txn.ose.decrementMaximumThreadPoolSize(seg);
				}
			} else {
				if (!tryLock(timeoutNanos)) {
					throw new TimeoutException();
				}
			}
		} catch (RuntimeException|Error|InterruptedException|TimeoutException e) {
			stats.elapsedTimeStats.error(e);
			// Undoes the increment made in lock, since a failed waiter never reaches unlock.
			referenceCount.decrementAndGet();
			throw e;
		}
		stats.elapsedTimeStats.addElapsedTime(t);
	}
	
	boolean lock(ServerTransaction txn, long timeoutNanos, MEHSegment seg, SegmentLocks.ContentiousKeyStats stats) throws InterruptedException, TimeoutException {
		final int refs = referenceCount.incrementAndGet();
		assert refs > 0 : refs;
		if (!lock.tryLock()) {
			waitForLock(timeoutNanos, txn, seg, stats);
		}
		// False means the last holder purged this instance after the caller found it in the map
		// but before its increment landed.
		return isValid;
	}
	
	void unlock(MEHSegment seg, SegmentLocks.LockMap lockMap) {
		final int refs = referenceCount.decrementAndGet();
		assert refs >= 0;
		// Invalidating and removing while still holding the mutex means the next waiter to get it
		// sees isValid false rather than a lock no longer in the map.
		if (refs <= 0) {
			isValid = false;
			SegmentLock cacheLock = lockMap.remove(this);
			if (SegmentLocks.logger.isTraceEnabled()) {
				if (cacheLock != null) {
					assert cacheLock == this : cacheLock;
					SegmentLocks.logger.trace(seg+" removed  "+this);
				}
			}
			lock.unlock();
		} else {
			lock.unlock();
			if (SegmentLocks.logger.isTraceEnabled()) {
				SegmentLocks.logger.trace(seg+" unlocked "+this+" refs="+refs);
			}
		}
	}

	int getReferenceCount() {
		return referenceCount.get();
	}
}

/*
 * A shared lock for keys with no cached row. Locking always succeeds, reference counting and
 * unlocking do nothing, and its value is always the missing-key singleton.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.util.Map;

public class MissingCacheLock extends CacheLock {

	public static final MissingCacheLock MISSING_LOCK = new MissingCacheLock(0, "", 0, (byte) 0);

	private MissingCacheLock(int hash, String key, int multiOrg, byte segmentIndex) {
		super(false, hash, key, multiOrg, segmentIndex);
	}

	@Override
	public void setCacheValue(MEHCache.Value value) {
		// The value is fixed, so setting one is rejected.
		throw new UnsupportedOperationException();
	}

	@Override
	public MEHCache.Value getCacheValue() {
		return MissingKeyValue.SINGLETON;
	}

	@Override
	public void incrementRefCount() {
	}

	@Override
	public boolean lock(SegmentType segmentType, MEHCache.ContentiousKeyStats stats) {
		return true;
	}

	@Override
	public void unlockAndRemove(Map<CacheLock, CacheLock> lockMap) {
	}

}

package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.OSE;

import java.util.Map;

/**
 * Shared lock for keys known to be absent. Locking always succeeds, counting and removal do
 * nothing, and its value cannot be replaced.
 */
public class MissingCacheLock extends CacheLock {
	public static final MissingCacheLock MISSING_LOCK = new MissingCacheLock(0, "", 0, (byte) 0);

	private MissingCacheLock(int hash, String key, int multiOrg, byte segmentIndex) {
		super(false, hash, key, multiOrg, segmentIndex);
	}

	@Override
	public void setCacheValue(MEHCache.Value value) {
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
	public boolean lock(OSE ose, MEHCache.ContentiousKeyStats keyStats) {
		return true;
	}

	@Override
	public void unlockAndRemove(Map<CacheLock, CacheLock> segmentCacheMap) {
	}
}

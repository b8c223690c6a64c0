package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

/**
 * A cache value used only for locking; it never needs content.
 */
public final class LockOnlyCacheValue extends MEHCache.Value {
    /**
     * Constructs a cache value.
     * 
     * @param cache
     *            the cache.
     * @param hash
     *            the hash of the key column value of the segment whose value is
     *            cached by this value.
     * @param key
     *            the key column value of the segment whose value is cached by
     *            this value.
     * @param multiOrg
     *            the tenant multi-org id.
     * @param seg
     *            the segment whose value is cached by this value.
     */
    LockOnlyCacheValue(MEHCache cache, int hash, String key, int multiOrg, MEHSegment seg) {
        super(hash, key, multiOrg, seg.index);
    }


    /**
     * Always false, so setContents() never sets content on this value, and it serves locking only.
     */
    @Override
    public boolean needsContent() {
        return false;
    }
}

/*
 * Keeps an optional Guava cache of CacheValue objects for each segment of each MEH table,
 * addressed by table index and segment index and keyed by SegmentLocks keys. Config records which
 * segment types get a cache and with which settings. The constructor turns that into a jagged
 * array sized by each table's segmentLimit and builds caches only for configured segments. Callers
 * then use get to fetch or create a key's value, invalidate or clear to drop entries, and
 * isCacheEnabled to test a slot.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.SegmentLocks.Key;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class SegmentCache implements Stat.Visitable {

    /**
     * Indexed [table][segment]; a null slot means that segment is uncached, so get returns null
     * and invalidate does nothing there.
     */
    private final Cache<Key, CacheValue>[][] caches;

    /**
     * Holds one SegmentCacheConfig per segment type, indexed by ordinal, while its own inherited
     * settings act as the template for new entries.
     */
    public static class Config extends SegmentCacheConfig {
        private final SegmentCacheConfig[] configBySegmentType = new SegmentCacheConfig[SegmentType.SEGMENT_TYPE_COUNT];

        private int size;

        SegmentCacheConfig getSegmentCacheConfig(SegmentType type) {
            return configBySegmentType[type.ordinal()];
        }

        public boolean contains(SegmentType type) {
            return configBySegmentType[type.ordinal()] != null;
        }

        public boolean isEmpty() {
            return size == 0;
        }

        /**
         * Each listed segment gets a copy of this Config's settings as they stand at this call, so
         * setters on the Config must run first to take effect; later changes never reach the
         * copies.
         */
        public void setEnabledSegmentsRegex(String regex) {
            for (SegmentType seg : SegmentType.parseSegmentList(regex)) {
                configBySegmentType[seg.ordinal()] = new SegmentCacheConfig(this);
                this.size++;
            }
        }

        public void remove(SegmentType seg) {
            if (configBySegmentType[seg.ordinal()] != null) {
                configBySegmentType[seg.ordinal()] = null;
                this.size--;
            }
        }

        /**
         * Builds a new map on each call, ordered by the enum's natural order and holding only
         * enabled segments.
         */
        public Map<SegmentType, SegmentCacheConfig> getSegmentCacheConfigs() {
            TreeMap<SegmentType, SegmentCacheConfig> rv = new TreeMap<SegmentType, SegmentCacheConfig>();
            for (SegmentType type : SegmentType.values()) {
                SegmentCacheConfig slc = configBySegmentType[type.ordinal()];
                if (slc != null) {
                    rv.put(type, slc);
                }
            }
            return rv;
        }

    }

    public SegmentCache(MEHDatabase db, Config config) {
        this.caches = constructCaches(db, config);
    }

    @SuppressWarnings("unchecked")
    private static Cache<Key, CacheValue>[][] constructCaches(MEHDatabase db,
        Config config) {
        // One zero-length array is shared by every table whose segmentLimit is 0, giving those
        // tables no cache slots.
        Cache<Key,CacheValue>[] empty = new Cache[0];
        Cache<Key,CacheValue>[][] rv = new Cache[db.tables.length][];
        for (int t = 0; t < rv.length; t++) {
            int len = db.tables[t].segmentLimit;
            rv[t] = len==0 ? empty : new Cache[len];
        }
        for (Map.Entry<SegmentType,SegmentCacheConfig> e : config.getSegmentCacheConfigs().entrySet()) {
            SegmentType type = e.getKey();
            int t = db.getTable(MEH.tableType(type)).index;
            int s = MEH.segmentIndex(type);
            // A configured segment whose index is at or past the table's segmentLimit is skipped
            // and stays uncached; with limit 4, segment index 5 gets no cache.
            if (s < rv[t].length) {
                SegmentCacheConfig cfg = e.getValue();
                rv[t][s] = CacheBuilder.newBuilder()
                            .concurrencyLevel(cfg.concurrencyLevel)
                            .expireAfterAccess(cfg.expireAfterAccessSeconds, TimeUnit.SECONDS)
                            .initialCapacity(cfg.initialCapacity)
                            .maximumSize(cfg.maximumSize)
                            .build();
            }
        }
        return rv;
    }

    public void clear() {
        for (Cache<Key, CacheValue>[] cache : caches) {
            for (Cache<Key, CacheValue> element : cache) {
                if (element != null) {
                    element.invalidateAll();
                }
            }
        }
    }

    private static final Callable<CacheValue> valueLoader = new Callable<CacheValue>() {
        @Override
        public CacheValue call() throws Exception {
            return new CacheValue();
        }
    };

    /**
     * A miss inserts and returns a new CacheValue, so concurrent callers for one key share one
     * instance; loader failures become OSEAssertionException.
     */
    public CacheValue get(int t, int s, Key key) {
        Cache<Key, CacheValue> c = caches[t][s];
        if (c == null) {
            return null;
        } else {
            try {
                return c.get(key, valueLoader);
            } catch (ExecutionException e) {
                throw new OSEAssertionException(e);
            }
        }
    }

    public void invalidate(int t, int s, Key key) {
        Cache<Key, CacheValue> c = caches[t][s];
        if (c != null) {
            c.invalidate(key);
        }
    }

    @Override
    public void accept(Stat.Visitor visitor) {
    }

    public boolean isCacheEnabled(int t, int s) {
        return caches[t][s] != null;
    }

    /**
     * Uses the table type's ordinal as the table index.
     */
    public boolean isCacheEnabled(SegmentType seg) {
        int t = MEH.tableType(seg).ordinal();
        int s = MEH.segmentIndex(seg);
        return isCacheEnabled(t, s);
    }

}

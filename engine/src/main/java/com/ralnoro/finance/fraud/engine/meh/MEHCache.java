/*
 * Holds the in-memory state for MEH blocks as two-dimensional arrays. Each array is indexed first
 * by a table's position in the database's table array and then by segment number, and each row is
 * sized from that table's segmentLimit. Three parallel grids are built at construction: Guava
 * caches of Key to Value (left null when local caching is off), lock maps keyed by CacheLock, and
 * contention statistics. Key and Value give a cache entry its identity from a truncated hash, a
 * multi-org code and an interned key string. clear empties the caches in place, and accept hands
 * every contention statistic to a Stat visitor.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.jmx.StringStat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Implements in memory caching for MEH blocks and locking of MEH blocks on MEH keys.
 */
public class MEHCache implements Stat.Visitable {
  /**
   * Shared zero-length row used when a table's segmentLimit is 0, so no new array is allocated for
   * such a table.
   */
  private static final Cache<Key, Value>[] EMPTY_CACHE_ARRAY = new Cache[0];

  public static final Value MISSING_KEY_VALUE = MissingKeyValue.SINGLETON;

  static final Logger logger = Logger.getLogger(MEHCache.class);

  /**
   * Keeps a bounded sample of recently contended key strings. The loading cache serves only as a
   * size-limited set, since its loader returns the key itself.
   */
  static final class ContentiousKeySampleStat extends Stat {
    private static final String[] empty = new String[0];

    private static final CacheLoader<String, String> cacheLoader =
      new CacheLoader<String, String>() {
        @Override
        public String load(String key) throws Exception {
          return key;
        }
      };

    private final LoadingCache<String, String> contentiousKeys;

    /**
     * A limit of 0 disables the stat, so add stores nothing and toJMX reports an empty array.
     */
    ContentiousKeySampleStat(String name, String desc, int limit) {
      super(name, desc);
      this.contentiousKeys = CacheBuilder.newBuilder().
                                maximumSize(limit).
                                build(cacheLoader);
      if (limit == 0) {
        setEnabled(false);
      }
    }

    public void reset() {
      this.contentiousKeys.invalidateAll();
    }

    /**
     * getUnchecked loads the key if it is absent. Once the sample exceeds its limit, Guava's
     * size-based eviction drops an older entry.
     */
    public void add(String s) {
      if (isEnabled()) {
        this.contentiousKeys.getUnchecked(s);
      }
    }

    /**
     * Copies the current keys into a new array. A disabled or empty sample yields the shared empty
     * array instead.
     */
    public StringStat toJMX() {
      String[] vals = (isEnabled() && (contentiousKeys.size() != 0))
                        ? this.contentiousKeys.asMap().keySet().toArray(empty)
                        : empty;
      return new StringStat(this.name, this.description, vals);
    }

    /**
     * Each key becomes a new line holding a tab and the key in single quotes. This runs whether or
     * not the stat is enabled.
     */
    public void printValue(StringBuilder sb, PrintContext ctx) {
      for (String key : contentiousKeys.asMap().keySet()) {
        sb.append("\n\t'").append(key).append("'");
      }
    }
  }

  /**
   * Pairs the elapsed-time stat for waits on key locks with the key sample; both names come from
   * the same prefix.
   */
  static final class ContentiousKeyStats {
    public final ElapsedTimeStats elapsedTimeStats;
    public final ContentiousKeySampleStat sampleKeysStat;

    ContentiousKeyStats(String name, int sampleLimit) {
      this.elapsedTimeStats = new ElapsedTimeStats(name + ".Contention",
                                                   "Count and elapsed times waiting on key locks.");
      this.sampleKeysStat = new ContentiousKeySampleStat(name + ".Contentious Key Sample",
                                                         "Keys recently involved in contention.",
                                                         sampleLimit);
    }
  }

  /**
   * Indexed [table index][segment]. It is null when local caching is disabled, so readers must
   * check before use.
   */
  final Cache<Key, Value>[][] caches;
  /**
   * Per-table, per-segment maps keyed by CacheLock, created whether or not local caching is
   * enabled.
   */
  final ConcurrentHashMap<CacheLock, CacheLock>[][] keyLocks;
  final ContentiousKeyStats[][] contentiousKeyStats;
  public final Config config;

  /**
   * config must be assigned first because the builders read it. db.tables must already be set,
   * because every grid is sized from it.
   */
  public MEHCache(MEHDatabase db, Config config, boolean localCacheEnabled) {
    this.config = config;
    this.caches = localCacheEnabled ? constructCaches(db) : null;
    this.keyLocks = constructKeyLocks(db);
    this.contentiousKeyStats = constructKeyStats(db);
  }

  private ContentiousKeyStats[][] constructKeyStats(MEHDatabase db) {
    MEHTable[] tbls = db.tables;
    final int tblCnt = tbls.length;
    ContentiousKeyStats[][] rv = new ContentiousKeyStats[tblCnt][];
    for (int t = 0; t < tblCnt; t++) {
      final int segLmt = tbls[t].segmentLimit;
      rv[t] = new ContentiousKeyStats[segLmt];
      for (int s = 0; s < segLmt; s++) {
         // Produces names like Run.<schema>.<table>.03 for segment 3. The table part is the
         // table's toString, and %02d pads single-digit segments.
         String nm = String.format("Run.%s.%s.%02d", db.schema, tbls[t], s);
        rv[t][s] = new ContentiousKeyStats(nm, this.config.contentiousKeySampleSize);
      }
    }
    return rv;
  }

  private Cache<Key, Value>[][] constructCaches(MEHDatabase db) {
    MEHTable[] tables = db.tables;
    final int tableCnt = tables.length;
    Cache<Key, Value>[][] rv = new Cache[tableCnt][];
    for (int t = 0; t < tableCnt; t++) {
      final int segmentCnt = tables[t].segmentLimit;
      // getCacheArray returns the shared empty array when segmentCnt is 0.
      Cache<Key, Value>[] segs = rv[t] = getCacheArray(segmentCnt);
      for (int s = 0; s < segmentCnt; s++) {
        // Each segment gets its own cache with identical settings, and maximumSize caps each
        // segment's entry count, not the whole grid. With the default expiry of 120000000 ms, an
        // entry is evicted about 33 hours (120000 seconds) after its last access.
        segs[s] = CacheBuilder.newBuilder().
                    concurrencyLevel(config.concurrencyLevel).
                    expireAfterAccess(config.expireAfterAccessMillis, TimeUnit.MILLISECONDS).
                    initialCapacity(config.initialCapacity).
                    maximumSize(config.maximumSize).
                    build();
      }
    }
    return rv;
  }

  @SuppressWarnings("unchecked")
  private ConcurrentHashMap<CacheLock, CacheLock>[][] constructKeyLocks(MEHDatabase db) {
    MEHTable[] tables = db.tables;
    int tableCnt = tables.length;
    ConcurrentHashMap<CacheLock, CacheLock>[][] rv = new ConcurrentHashMap[tableCnt][];
    for (int t = 0; t < tableCnt; t++) {
      int segmentCnt = tables[t].segmentLimit;
      rv[t] = new ConcurrentHashMap[segmentCnt];
      for (int s = 0; s < segmentCnt; s++) {
        rv[t][s] = new ConcurrentHashMap<CacheLock, CacheLock>();
      }
    }
    return rv;
  }

  private static Cache<Key, Value>[] getCacheArray(int len) {
    return len == 0 ? EMPTY_CACHE_ARRAY : new Cache[len];
  }

  /**
   * Tuning values with defaults. The caches and contention stats are built from them when MEHCache
   * is constructed, so changes made after construction do not alter what was already built.
   */
  public static class Config {
    public int contentiousKeySampleSize = 0;
    /**
     * Defaults to the number of processors available to the JVM when the Config is created.
     */
    public int concurrencyLevel = Runtime.getRuntime().availableProcessors();
    public int expireAfterAccessMillis = 120000000;
    public int initialCapacity = 16000;
    public int maximumSize = 40000;
    public boolean fairLock = true;
    public long commitIntervalMillis = 1000;
    public int commitRetryLimit = 1;
    public int commitRowThreshold = 100;
    public int pendingListInitialCapacity = 1000;

    public void setContentiousKeySampleSize(int size) {
      this.contentiousKeySampleSize = size;
    }

    public void setConcurrencyLevel(int concurrencyLevel) {
      this.concurrencyLevel = concurrencyLevel;
    }

    public void setExpireAfterAccessMillis(int expireAfterAccessMillis) {
      this.expireAfterAccessMillis = expireAfterAccessMillis;
    }

    public void setInitialCapacity(int initialCapacity) {
      this.initialCapacity = initialCapacity;
    }

    public void setMaximumSize(int maximumSize) {
      this.maximumSize = maximumSize;
    }

    public void setFairLock(boolean fairLock) {
      this.fairLock = fairLock;
    }

    public void setCommitIntervalMillis(long commitIntervalMillis) {
      this.commitIntervalMillis = commitIntervalMillis;
    }

    public void setCommitRetryLimit(int commitRetryLimit) {
      this.commitRetryLimit = commitRetryLimit;
    }

    public void setCommitRowThreshold(int commitRowThreshold) {
      this.commitRowThreshold = commitRowThreshold;
    }

    public void setPendingListInitialCapacity(int pendingListInitialCapacity) {
      this.pendingListInitialCapacity = pendingListInitialCapacity;
    }

  }

  /**
   * Identifies a cache entry by a 16-bit hash, a 16-bit multi-org code and the key string.
   */
  public static class Key implements Comparable<Key> {
    protected final char hash;
    protected final String key;
    protected final char multiOrg;

    /**
     * Casting to char keeps only the low 16 bits, so a hash of 65537 is stored as 1. Interning
     * lets equal key strings share one instance.
     */
    public Key(int hash, String key, int multiOrg, byte segmentIndex) {
      this.hash = (char) hash;
      this.key = key.intern();
      this.multiOrg = (char) multiOrg;
    }

    /**
     * Mixes the same three fields that equals compares, so equal keys always hash alike.
     */
    @Override
    public final int hashCode() {
      int rv = 31 + this.hash;
      rv = 31 * rv + this.multiOrg;
      return 31 * rv + this.key.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
      if (o == this) {
        return true;
      }

      Key that = (Key) o;
      return (this.hash == that.hash) &&
              (this.multiOrg == that.multiOrg) &&
              (this.key.equals(that.key));
    }

    /**
     * Orders by System.identityHashCode, so the result depends on object identity, not on hash,
     * multiOrg or key.
     */
    @Override
    public final int compareTo(Key o) {
      int a = System.identityHashCode(this);
      int b = System.identityHashCode(o);
      return Utils.compare(a, b);
    }
  }

  /**
   * A cache entry that is also its own key. Because call returns this, a Value can be passed to
   * Guava's Cache.get(key, loader) and stores itself when the key is absent. The base content and
   * SQL methods throw, and subclasses override the ones they support.
   */
  public static abstract class Value extends Key implements Callable<Value> {
    protected static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    protected Value(int hash, String key, int multiOrg, byte segmentIndex) {
      super(hash, key, multiOrg, segmentIndex);
    }

    public boolean getContent(MEHSegment seg, int s, ServerTransaction txn) {
      throw new UnsupportedOperationException();
    }

    public abstract boolean needsContent();

    public final Value call() {
      return this;
    }

    public void setContent(String text, byte[] payload, boolean existsInDB) {
      throw new UnsupportedOperationException();
    }

    public boolean updateContent(String version, byte[] bytes, PersistInd.Op op) {
      throw new UnsupportedOperationException();
    }

    public int setWhereParameters(PreparedStatement ps, int param, String segmentIndex) throws SQLException {
      throw new SQLException("unsupported");
    }

    public void setParameters(PreparedStatement ps, Timestamp timestamp, SQLByteStorage storage, String segmentIndex) throws SQLException {
      throw new SQLException("unsupported");
    }

    public void setOp(byte update) {
      throw new UnsupportedOperationException();
    }

    public int getOp() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Returns at once when local caching is disabled. Otherwise it invalidates every segment's
   * entries but keeps the cache objects and lock maps.
   */
  public void clear() {
    if (this.caches == null) return;

    final int tableCnt = this.caches.length;
    for (int t = 0; t < tableCnt; t++) {
      final int segmentCnt = this.caches[t].length;
      for (int s = 0; s < segmentCnt; s++) {
        this.caches[t][s].invalidateAll();
      }
    }
  }

  /**
   * For each table and segment, visits the elapsed-time stat before the key sample, giving two
   * visits per segment.
   */
  public void accept(Stat.Visitor visitor) {
    for (ContentiousKeyStats[] a : this.contentiousKeyStats) {
      for (ContentiousKeyStats stat : a) {
        visitor.visit(stat.elapsedTimeStats);
        visitor.visit(stat.sampleKeysStat);
      }
    }
  }
}

/*
 * Serialises transactions that touch the same segment key, keeping one LockMap per configured
 * table segment and returning null where a segment has no map or no key value. A call on lock
 * picks the map by table and segment index, and that map either inserts a fresh, already-held
 * SegmentLock or joins the one present, retrying when that one has just been purged. Each map
 * carries wait-time and contentious-key statistics that accept passes to a visitor. Config decides
 * at construction which segment types get maps; later changes to it add or drop none.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.jmx.StringStat;
import com.ralnoro.finance.fraud.engine.client.utils.AbstractStat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SegmentLocks implements Stat.Visitable {
	static final Logger logger = LogManager.getLogger(SegmentLocks.class);

	public static final class LockMap {
		private final ConcurrentHashMap<SegmentLock, SegmentLock> map;
		final ContentiousKeyStats contentiousKeyStats;
		LockMap(ServerContext ctx, MEHDatabase db, SegmentLockConfig lc, SegmentType type) {
			final int threadLmt = ctx.ose.config.threadMaximumPoolSize;
			// Capacity and concurrency level follow the thread pool maximum and the 0.2 load
			// factor keeps the table sparse; a limit of 50 needs 50/0.2 = 250 slots, rounded up to
			// a 256-slot table.
			this.map = new ConcurrentHashMap<>(threadLmt, 0.2f, threadLmt);
			String nm = db.schema+".Fetch.LocalLock."+type;
			this.contentiousKeyStats = new ContentiousKeyStats(nm, lc.contentiousKeySampleSize);
		}

		public SegmentLock remove(SegmentLock key) {
			return map.remove(key);
		}
		
		public SegmentLock lock(MEHSegment seg, ServerTransaction txn, long timeoutNanos) throws InterruptedException, TimeoutException {
			// Its single reference belongs to this caller; if it wins putIfAbsent it is returned
			// as is, otherwise the same probe is reused on each retry.
			SegmentLock lock = new SegmentLock(txn, seg);
			assert(lock.getReferenceCount() == 1);
			final boolean trace = logger.isTraceEnabled();
			while (true) {
				SegmentLock existing = map.putIfAbsent(lock, lock);
				if (existing == null) {
					if (trace) {
						logger.trace(seg+" added    "+lock);
					}
					return lock;
				}
				// Blocks up to timeoutNanos; a TimeoutException or interrupt leaves the loop and
				// reaches the caller.
				if (existing.lock(txn, timeoutNanos, seg, contentiousKeyStats)) {
					if (trace) {
						int refs = existing.getReferenceCount();
						logger.trace(seg+" locked   "+existing+" refs="+refs);
					}
					return existing;
				}
				// the existing lock was released by its last holder and removed; try again
				if (trace) {
					logger.trace(seg+" found purged "+existing);
				}
			}
		}
	}

	public static final class ContentiousKeySampleStat extends AbstractStat {
		/**
		 * Identity loader, so getUnchecked just inserts the key and the cache acts as a
		 * size-bounded set of keys seen waiting.
		 */
		private static final CacheLoader<Key, Key> cacheLoader =
				new CacheLoader<Key, Key>() {
			@Override
			public Key load(Key key) throws Exception {
				return key;
			}
		};

		private final LoadingCache<Key, Key> contentiousKeys;
		ContentiousKeySampleStat(String name, int limit) {
			super(name, limit > 0, false);
			this.contentiousKeys = CacheBuilder.newBuilder().maximumSize(limit).build(cacheLoader);
		}
		@Override
		public void reset() {
			contentiousKeys.invalidateAll();
		}
		public void add(Key s) {
			if (enabled) {
				contentiousKeys.getUnchecked(s);
			}
		}
		@Override
		public StringStat toJMX() {
			String vals = "";
			if (enabled) {
				Set<Key> set = contentiousKeys.asMap().keySet();
				// Presized at about 110 characters per key; the trailing separator is cut below,
				// so keys [3|AB] and [3|CD] render as "[3|AB], [3|CD]".
				StringBuilder sb = new StringBuilder(set.size()*110);
				for (Key key: set) {
					sb.append(key).append(", ");
				}
				if (sb.length() > 0) {
					sb.setLength(sb.length() - 2);
				}
				vals = sb.toString();
			}
			return new StringStat(name, enabled, vals);
		}
		@Override
		public boolean isEmpty() {
			return contentiousKeys.size() == 0;
		}
	};
	

	public static final class ContentiousKeyStats implements Stat.Visitable {
		final ElapsedTimeStats elapsedTimeStats;
		final ContentiousKeySampleStat sampleKeysStat;
		ContentiousKeyStats(String name, int sampleLimit) {
			elapsedTimeStats = new ElapsedTimeStats(name + " Wait");
			sampleKeysStat = new ContentiousKeySampleStat(name+" Contentious Key Sample", sampleLimit);
		}
		@Override
		public void accept(Stat.Visitor visitor) {
			visitor.visit(elapsedTimeStats);
			visitor.visit(sampleKeysStat);
		}
	}

	private final Config config;
	public final LockMap[][] keyLocks;


	public SegmentLocks(MEHDatabase db, Config config, ServerContext ctx) {
		this.config = config;
		this.keyLocks = constructKeyLocks(db, config, ctx);
	}

	private static LockMap[][] constructKeyLocks(MEHDatabase db, Config config, ServerContext ctx) {
		// One row per table sized by its segmentLimit; slots for segment types absent from config
		// stay null, which lock treats as no locking.
		LockMap[][] rv = new LockMap[db.tables.length][];
		for (int t = 0; t< rv.length; t++) {
			rv[t] = new LockMap[db.tables[t].segmentLimit];
		}
		for (Map.Entry<SegmentType,SegmentLockConfig> e : config.getSegmentLockConfigs().entrySet()) {
			SegmentType type = e.getKey();
			final int t = db.getTable(MEH.tableType(type)).index;
			final int s = MEH.segmentIndex(type);
			// A configured segment index at or beyond the table's segmentLimit is skipped, leaving
			// that type unlocked.
			if (s < rv[t].length) {
				rv[t][s] = new LockMap(ctx, db, e.getValue(), type);
			}
		}
		return rv;
	}

	
	/**
	 * Its own fields act as defaults: setEnabledSegmentsRegex copies them into each enabled type,
	 * so timeouts or sample sizes set on Config afterwards reach no existing per-type entry.
	 */
	public static class Config extends SegmentLockConfig {
		/**
		 * Indexed by SegmentType ordinal; a null slot means that type is not locked, and size
		 * counts the non-null slots.
		 */
		private final SegmentLockConfig[] configBySegmentType = new SegmentLockConfig[SegmentType.SEGMENT_TYPE_COUNT];
		private int size;

		@CheckForNull
		SegmentLockConfig getSegmentLockConfig(SegmentType type) {
			return configBySegmentType[type.ordinal()];
		}
		
		public boolean contains(SegmentType type) {
			return configBySegmentType[type.ordinal()] != null;
		}
		
		public boolean isEmpty() {
			return size == 0;
		}

		public void setEnabled(boolean b) {
			setEnabledSegmentsRegex(b ? "[VZ]\\d\\d" : "");
		}

		public void setEnabledSegmentsRegex(String regex) {
			// Clears earlier choices first, so each call replaces rather than extends the enabled
			// set.
			Arrays.fill(configBySegmentType, null);
			size = 0;
			for (SegmentType seg : SegmentType.parseSegmentList(regex)) {
				configBySegmentType[seg.ordinal()] = new SegmentLockConfig(this);
				size++;
			}
		}
		
		public Map<SegmentType, SegmentLockConfig> getSegmentLockConfigs() {
			// A TreeMap over an enum key returns the entries in ordinal order.
			TreeMap<SegmentType, SegmentLockConfig> rv = new TreeMap<>();
			for (SegmentType type : SegmentType.values()) {
				SegmentLockConfig slc = configBySegmentType[type.ordinal()];
				if (slc != null) {
					rv.put(type, slc);
				}
			}
			return rv;
		}
		
		public void remove(SegmentType seg) {
			// Decrements only when a slot was set, so removing the same type twice leaves size
			// correct.
			if (configBySegmentType[seg.ordinal()] != null) {
				configBySegmentType[seg.ordinal()] = null;
				size--;
			}
		}
	}
	
	public static class Key implements Comparable<Key> {
		public final char partition;
		public final String key;
		public final char multiOrg;

		public Key(ServerTransaction txn, MEHSegment seg) {
			// Tenant id, key value and hash partition together make up identity; SegmentLock
			// inherits equals and hashCode from here, which lets LockMap find a held lock from a
			// freshly built probe.
			this.multiOrg = (char) txn.getTenantMultiOrg().id;
			this.key = seg.getKeyFieldValue(txn);
			assert !key.trim().isEmpty();
			this.partition = (char) seg.table.computeHashColumnValue(key);
		}

		@Override
		public String toString() {
			return "[" + (int)multiOrg + '|' + key.trim() + ']';
		}

		/**
		 * Binds segment index, key, tenant and partition to four consecutive placeholders and
		 * returns the next free index, e.g. param 3 returns 7.
		 */
		public int setWhereParameters(PreparedStatement ps, int param, String segmentIndex) throws SQLException {
			int p = param;
			ps.setString(p++, segmentIndex);
			ps.setString(p++, key);
			ps.setInt(p++, multiOrg);
			ps.setInt(p++, partition);
			return p;
		}

		@Override
		public final int hashCode() {
			// Uses the same three fields as equals, so equal keys hash alike; the chars widen to
			// int.
			int rv = 31 + partition;
			rv = rv*31 + multiOrg;
			rv = rv*31 + key.hashCode();
			return rv;
		}

		@Override
		public final boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			Key that = (Key) o;
			return partition == that.partition
					&& multiOrg == that.multiOrg
					&& key.equals(that.key);
		}

		// orders by identity, not by key value
		@Override
		public final int compareTo(Key o) {
			final int a = System.identityHashCode(this);
			final int b = System.identityHashCode(o);
			return Utils.compare(a, b);
		}
	}


	@Override
	public void accept(Stat.Visitor visitor) {
		// Tables and segments without a LockMap contribute no statistics.
		for (final LockMap[] segmentLocks : keyLocks) {
			for (final LockMap segmentLock : segmentLocks) {
				if (segmentLock != null) {
					segmentLock.contentiousKeyStats.accept(visitor);
				}
			}
		}
	}

	@CheckForNull
	public SegmentLock lock(MEHSegment seg, ServerTransaction txn) throws InterruptedException, TimeoutException {
		final int t = seg.table.index;
		final int s = seg.index;
		final LockMap map = keyLocks[t][s];
		if (map == null) {
			return null;
		}
		// Segments with no key value in this transaction are not locked and also yield null.
		if (!seg.hasKeyValue(txn)) {
			return null;
		}
		// The timeout is read from the current Config entry for this type; a non-null result must
		// later be released through SegmentLock.unlock with this same LockMap.
		return map.lock(seg, txn, config.getSegmentLockConfig(seg.type).waitTimeoutNanos);
	}
}

/*
 * Gathers engine statistics, fed one at a time through `visit`, into sorted maps keyed by stat
 * name, with one map per stat kind. Legacy getters read values out of those maps by the well-known
 * names and return 0 when a stat is absent. `toString` prints every description first and then
 * every value. Transaction table stats are printed afterwards, preceded by summaries that split
 * them by the "_VXX" name marker.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

@UsedByFsm42M1WebApp
public class OSEStats implements Serializable, Stat.Visitor {
	private static final long serialVersionUID = 1L;
	
	/**
	 * These names are the map keys the legacy getters look up, so a stat recorded under any other
	 * name is invisible to them.
	 */
	public static enum WellKnownName {
	  	CLUSTER_LEADER("Cluster.Leader"),
		MEH_FETCH("Run.MEH.Fetch"),
		SAS_SCORE("Run.SAS.Score"),
		SAS_RESOLVE("Run.SAS.Resolve"),
		SAS_WAIT("Run.SAS.Channel Contention"),
		ENGINE_RUN("Run"),
		FAILED("Run.Failed");

		public final String name;

		private WellKnownName(String name) {
			this.name = name;
		}
	}
	
	public long lastDeployedMilliTime;
	public long startedMilliTime;
	public long currentMilliTime;
	public long lastDeployMilliTime;
	public long lastStatsResetMilliTime; // maybe not the same as startedMilliTime
	
	/**
	 * Only this map starts non-null; the other maps are created by the first `add` of their kind
	 * or assigned by their setter, so readers must expect null.
	 */
	private Map<String, ElapsedTimeStats> elapsedStats = new TreeMap<String, ElapsedTimeStats>();
	private Map<String, CountStat> countStats;
	private Map<String, PredicateStats> predicateStats;
	private Map<String, ElapsedTimeStats> transactionTableStats;
	private Map<String, StringStat> stringStats;

	private final boolean includeDisabled = false;

	public OSEStats() {
		currentMilliTime = System.currentTimeMillis();
	}

	public long getStatMilliTime() {
		return currentMilliTime;
	}

	public void setStatMilliTime(long t) {
		this.currentMilliTime = t;
	}

	private void putAllDescriptions(Map<String, String> all, Map<String, ? extends Stat> map) {
		if (map != null) {
			for (Stat stat : map.values()) {
				all.put(stat.name, stat.description);
			}
		}
	}

	/**
	 * Takes the caller's map so entries already in it are kept. A later map overwrites an earlier
	 * one when names collide. The `TreeMap` sorts the output by name, one entry per line.
	 */
	private String getDescriptions(TreeMap<String, String> all) {
		putAllDescriptions(all, elapsedStats);
		putAllDescriptions(all, countStats);
		putAllDescriptions(all, predicateStats);
		putAllDescriptions(all, transactionTableStats);
		putAllDescriptions(all, stringStats);

		StringBuilder sb = new StringBuilder();
		StringBuilders.append(sb, all, "\n");
		return sb.toString();
	}

	/**
	 * The amount of time since the stats were last reset.
	 */
	public long getStatTimeInterval() {
		// For example, a current time of 90,000 ms with a reset at 30,000 ms gives 60,000 ms.
		return currentMilliTime - lastStatsResetMilliTime;
	}

	/**
	 * The interval is computed from the two timestamps, so the argument is ignored; the other
	 * no-op setters likewise ignore values derived from the stat maps.
	 */
	public void setStatTimeInterval(long statTimeInterval) {
		// Not supported.
	}

	public long getNumTransProcessed() {
		ElapsedTimeStats s = elapsedStats.get(WellKnownName.ENGINE_RUN.name);
		// The number of recorded "Run" elapsed samples serves as the processed transaction count.
		return (s==null) ? 0 : s.count();
	}

	public void setNumTransProcessed(long numTransProcessed) {
		// Not supported.
	}

	public long getMEHLookupTime() {
		ElapsedTimeStats s = elapsedStats.get(WellKnownName.MEH_FETCH.name);
		// Uses the per-bucket average rather than the total, unlike the process-time getters
		// below.
		return (s==null) ? 0 : s.bucketAverageNanos();
	}

	public void setMEHLookupTime(long mEHLookupTime) {
		// Not supported.
	}

	public long getTransProcessTime() {
		ElapsedTimeStats s = elapsedStats.get(WellKnownName.ENGINE_RUN.name);
		return (s==null) ? 0 : s.totalNanos();
	}

	public void setTransProcessTime(long transProcessTime) {
		// Not supported.
	}

	public long getSASProcessTime() {
		ElapsedTimeStats s = elapsedStats.get(WellKnownName.SAS_SCORE.name);
		return (s==null) ? 0 : s.totalNanos();
	}

	public void setSASProcessTime(long sASProcessTime) {
		// Not supported.
	}

	public long getSASWaitTime() {
		ElapsedTimeStats s = elapsedStats.get(WellKnownName.SAS_WAIT.name);
		return (s==null) ? 0 : s.bucketAverageNanos();
	}

	public void setSASWaitTime(long sASWaitTime) {
		// Not supported.
	}

	public long getNumTransToSAS() {
		ElapsedTimeStats s = elapsedStats.get(WellKnownName.SAS_SCORE.name);
		return (s==null) ? 0 : s.count();
	}

	public void setNumTransToSAS(long numTransToSAS) {
		// Not supported.
	}

	public long getNumTransFailed() {
		// Unlike `elapsedStats`, this map is null until a count stat arrives, hence the extra
		// check.
		CountStat s = (countStats==null) ? null : countStats.get(WellKnownName.FAILED.name);
		return (s==null) ? 0 : s.getCount();
	}

	public void setNumTransFailed(long numTransFailed) {
		// Not supported here.
	}

	public long getStartTime() {
		// Start time is read from `lastDeployedMilliTime`, and up time (below) from
		// `startedMilliTime`.
		return lastDeployedMilliTime;
	}

	public void setStartTime(long startTime) {
		this.lastDeployedMilliTime = startTime;
	}

	public long getUpTime() {
		return startedMilliTime;
	}

	public void setUpTime(long upTime) {
		this.startedMilliTime = upTime;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		TreeMap<String, String> allDescriptions = new TreeMap<String, String>();
		long transProcessTime = getTransProcessTime();
		// Transactions per second of engine time: 400 runs over 2,000,000,000 ns gives 400 / 2e9 *
		// 1e9 = 200. A zero total avoids division and yields 0.
		long tps = (long) ((transProcessTime == 0) ? 0 : ((double) getNumTransProcessed() / transProcessTime * 1000000000));
		// Built on the fly and marked non-cumulative because it is a rate.
		CountStat tpsStat = new CountStat("General.ThreadTPS", "Average rate at which transactions are handled per thread.", tps, false);
		allDescriptions.put(tpsStat.name, tpsStat.description);
		builder.append(getDescriptions(allDescriptions));
		// Merges every kind into one name-sorted map for printing. A later kind replaces an
		// earlier one with the same name, and transaction table stats are left out here.
		TreeMap<String, Stat> all = new TreeMap<String, Stat>();
		all.put(tpsStat.name, tpsStat);
		if (elapsedStats!=null ) all.putAll(elapsedStats);
		if (countStats!=null ) all.putAll(countStats);
		if (predicateStats!=null ) all.putAll(predicateStats);
		if (stringStats!=null ) all.putAll(stringStats);

		Stat.PrintContext ctx = new Stat.PrintContext();
		builder.append("\n");
		ctx.print(builder, all.values());

		if ( transactionTableStats != null ) {
			final int sz = transactionTableStats.size();
			ArrayList<ElapsedTimeStats> v = new ArrayList<ElapsedTimeStats>(sz);
			ArrayList<ElapsedTimeStats> x = new ArrayList<ElapsedTimeStats>(sz);
			// Tables whose names contain "_VXX" go to `v`; all others go to `x`.
			for ( ElapsedTimeStats stat : transactionTableStats.values() ) {
				( stat.name.contains("_VXX") ? v : x ).add(stat);
			}

			builder.append("\n");
			ctx.print(builder, Arrays.asList(
				ElapsedTimeStats.summary("Transaction Table Summary", "All transaction tables." , x),
				ElapsedTimeStats.summary("Transaction VXX Table Summary", "All transaction VXX tables." , v)
			));

			builder.append("\n");
			// Reuses `x` to list every table, including VXX ones, skipping tables with no data.
			x.clear();
			for ( ElapsedTimeStats stat : transactionTableStats.values() ) {
				if ( !stat.isEmpty() ) x.add(stat);
			}
			ctx.print(builder, x);
		}
		return builder.toString();
	}

	public void add(ElapsedTimeStats stat) {
		// Disabled stats are dropped; a stat with an existing name replaces the earlier entry.
		if (!stat.isEnabled()) return;
		if (elapsedStats == null) {
			elapsedStats = new TreeMap<String, ElapsedTimeStats>();
		}
		elapsedStats.put(stat.name, stat);
	}

	public void addTransactionTableStats(ElapsedTimeStats stat) {
		if (!stat.isEnabled()) return;
		if (transactionTableStats == null) {
			transactionTableStats = new TreeMap<String, ElapsedTimeStats>();
		}
		transactionTableStats.put(stat.name, stat);
	}

	public void setTransactionTableStats(Map<String, ElapsedTimeStats> stats) {
		// Wraps any non-sorted map in a `TreeMap` copy so printing stays name-ordered. A `TreeMap`
		// or null is stored as the same reference.
		transactionTableStats = (stats==null||stats instanceof TreeMap) ? stats : new TreeMap<String, ElapsedTimeStats>(stats);
	}

	public Map<String, ElapsedTimeStats> getTransactionTableStats() {
		return transactionTableStats;
	}

	public void add(PredicateStats stat) {
		if (!stat.isEnabled()) return;
		if (predicateStats == null) {
			predicateStats = new TreeMap<String, PredicateStats>();
		}
		predicateStats.put(stat.name, stat);
	}

	public void setPredicateStats(Map<String, PredicateStats> stats) {
		predicateStats = (stats==null||stats instanceof TreeMap) ? stats : new TreeMap<String, PredicateStats>(stats);
	}

	public Map<String, PredicateStats> getPredicateStats() {
		return predicateStats;
	}

	public void add(StringStat stat) {
		if (!stat.isEnabled()) return;
		if (stringStats == null) {
			stringStats = new TreeMap<String, StringStat>();
		}
		stringStats.put(stat.name, stat);
	}

	public void add(CountStat stat) {
		if (!stat.isEnabled()) return;
		if (countStats == null) {
			countStats = new TreeMap<String, CountStat>();
		}
		countStats.put(stat.name, stat);
	}

	public void setCountStats(Map<String, CountStat> stats) {
		countStats = (stats==null||stats instanceof TreeMap) ? stats : new TreeMap<String, CountStat>(stats);
	}

	public Map<String, StringStat> getStringStats() {
    	return stringStats;
    }

    public void setStringStats(Map<String, StringStat> stats) {
    	stringStats = (stats==null||stats instanceof TreeMap) ? stats : new TreeMap<String, StringStat>(stats);
    }

	public Map<String, CountStat> getCountStats() {
		return countStats;
	}

	public void setElapsedStats(Map<String, ElapsedTimeStats> stats) {
		elapsedStats = (stats==null||stats instanceof TreeMap) ? stats : new TreeMap<String, ElapsedTimeStats>(stats);
	}

	public Map<String, ElapsedTimeStats> getElapsedStats() {
		return elapsedStats;
	}

	@Override
	public void visit(Stat stat) {
		if (stat == null) return;
		if (!stat.isEnabled()) return;
		// Converts to the JMX form before dispatch, so the type checks below apply to the
		// converted object.
		stat = stat.toJMX();

		if (stat instanceof ElapsedTimeStats) {
			add((ElapsedTimeStats)stat);
		} else if (stat instanceof PredicateStats) {
			add((PredicateStats)stat);
		} else if (stat instanceof CountStat) {
			add((CountStat)stat);
		} else if (stat instanceof StringStat) {
			add((StringStat)stat);
		} else {
			// With assertions disabled, an unrecognised type is silently dropped.
			assert false : stat.getClass();
		}
	}
}

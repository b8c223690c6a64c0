/*
 * Gathers a snapshot of engine stats into name-keyed TreeMaps, one per stat type. Stats arrive
 * through visit, which converts each stat with toJMX and sends it to the matching add method. Each
 * add drops disabled stats and creates its map on first use. Bean-style getters derive transaction
 * counts and times from well-known names in these maps. toString prints the sorted descriptions,
 * then every stat through one Stat.PrintContext, then summaries of the transaction tables followed
 * by each non-empty table.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * An object representation of the collected data from an OSEngine instance. Stats are gathered through
 * {@link #visit(Stat)}; disabled stats are skipped.
 */
@UsedByFsm42M1WebApp
public class OSEStats
implements Serializable, Stat.Visitor
{

    private static final long serialVersionUID = 1L;

    // ---------- --------- Fields ---------- ---------

    public long lastDeployedMilliTime;

    public long startedMilliTime;

    /**
     * The time these statistics were taken; set to the creation time by default.
     */
    public long currentMilliTime;

    public long lastDeployMilliTime;


    public long lastStatsResetMilliTime;

    // ---------- --------- Stat Maps ---------- ---------


    private Map<String, ElapsedTimeStats> elapsedStats = new TreeMap<String, ElapsedTimeStats>(); // read by the getters below
    /**
     * Stays null until an enabled count stat is added or the setter is called.
     */
    private Map<String, CountStat> countStats;
    private Map<String, PredicateStats> predicateStats;
    private Map<String, ElapsedTimeStats> transactionTableStats;
    private Map<String, StringStat> stringStats;

    private final boolean includeDisabled = false;

    // ---------- --------- Constructor ---------- ---------


    public OSEStats()
    {
        // Taking the snapshot time at construction makes getStatTimeInterval measure up to when
        // this object was built, unless setStatMilliTime overrides it.
        currentMilliTime = System.currentTimeMillis();
    }

    // ---------- --------- Accessors ---------- ---------


    public long getStatMilliTime() { return currentMilliTime; }

    public void setStatMilliTime(long t) { currentMilliTime = t; }


    private void putAllDescriptions(Map<String, String> all, Map<String, ? extends Stat>map) {
        if(map != null) for(Stat stat : map.values()) all.put(stat.name, stat.description);
    }


    /**
     * Descriptions from every map are merged into the TreeMap, so a name in several maps keeps the
     * last one added. They are appended sorted by name and joined with newlines.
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
     * <p>The number of milli seconds between lastStatsResetMilliTime and currentMilliTime.</p>
     */
    public long getStatTimeInterval() { return currentMilliTime - lastStatsResetMilliTime; }

    // Derived value; the setter is a no-op.
    public void setStatTimeInterval(long statTimeInterval) {}

    /**
     * The number of processed transactions is the sample count of the ENGINE_RUN histogram, or 0
     * when that stat is absent.
     */
    public long getNumTransProcessed() { ElapsedTimeStats s = elapsedStats.get(WellKnownName.ENGINE_RUN.name);
        return s == null ? 0 : s.count(); }

    // Derived value; the setter is a no-op.
    public void setNumTransProcessed(long numTransProcessed) {}

    /**
     * Returns the bucket-estimated average fetch time, not a total.
     */
    public long getMEHLookupTime() { ElapsedTimeStats s = elapsedStats.get(WellKnownName.MEH_FETCH.name);
        return s == null ? 0 : s.bucketAverageNanos(); }

    // Derived value; the setter is a no-op.
    public void setMEHLookupTime(long mEHLookupTime) {}

    /**
     * Total threaded time spent processing engine runs.
     */
    public long getTransProcessTime() { ElapsedTimeStats s = elapsedStats.get(WellKnownName.ENGINE_RUN.name);
        return s == null ? 0 : s.totalNanos(); }

    // Derived value; the setter is a no-op.
public void setTransProcessTime(long transProcessTime) {}

    /**
     * Total time spent in SAS scoring, in nanoseconds.
     *
     * @see #getSASWaitTime()
     */
    public long getSASProcessTime() { ElapsedTimeStats s = elapsedStats.get(WellKnownName.SAS_SCORE.name);
        return s == null ? 0 : s.totalNanos(); }

    // Derived value; the setter is a no-op.
public void setSASProcessTime(long sASProcessTime) {}

    /**
     * Average time spent waiting on SAS channel contention, in nanoseconds.
     * 
     * @see #getSASProcessTime()
     */
    public long getSASWaitTime() { ElapsedTimeStats s = elapsedStats.get(WellKnownName.SAS_WAIT.name);
        return s == null ? 0 : s.bucketAverageNanos(); }

    // Derived value; the setter is a no-op.
public void setSASWaitTime(long sASWaitTime) {}

    public long getNumTransToSAS() { ElapsedTimeStats s = elapsedStats.get(WellKnownName.SAS_SCORE.name);
        return s == null ? 0: s.count(); }

    // Derived value; the setter is a no-op.
public void setNumTransToSAS(long numTransToSAS) {}

    public long getNumTransFailed() { CountStat s = countStats == null ? null : countStats.get(WellKnownName.FAILED.name);
        return s == null ? 0: s.getCount(); }

    // Derived value; the setter is a no-op.
public void setNumTransFailed(long numTransFailed) {}

    public long getStartTime() { return lastDeployedMilliTime; }

/**
 * The StartTime property is stored in lastDeployedMilliTime, and UpTime below is stored in
 * startedMilliTime.
 */
public void setStartTime(long startTime) { lastDeployedMilliTime = startTime; }

    public long getUpTime() { return startedMilliTime; }

public void setUpTime(long upTime) { startedMilliTime = upTime; }

    // ---------- --------- Object Methods ---------- ---------


    @Override
public String toString()
    {
        StringBuilder builder = new StringBuilder();
        TreeMap<String, String> allDescriptions = new TreeMap<String, String>();

        long transProcessTime = getTransProcessTime();
        // Transactions per second of summed thread time. For example, 500 runs over a total of
        // 2,000,000,000 ns give 500 / 2e9 · 1e9 = 250.
        long tps = (long)(transProcessTime == 0 ? 0 : ((double)getNumTransProcessed() / (double)transProcessTime * 1000000000));
        CountStat tpsStat = new CountStat("General.ThreadTPS", "Average rate at which transactions are handled per thread.", tps);
        allDescriptions.put(tpsStat.name, tpsStat.description);

        builder.append(getDescriptions(allDescriptions));

        // Stats are merged by name in this order, so a later map replaces an earlier entry with
        // the same name. Transaction table stats are kept out and printed separately below.
        TreeMap<String, Stat> all = new TreeMap<String, Stat>();
        all.put(tpsStat.name, tpsStat);
        if(elapsedStats != null) all.putAll(elapsedStats);
        if(countStats != null) all.putAll(countStats);
        if(predicateStats != null) all.putAll(predicateStats);
        if(stringStats != null) all.putAll(stringStats);

        Stat.PrintContext ctx = new Stat.PrintContext();
        builder.append("\n");
        // One shared context prints every section of the output.
        ctx.print(builder, all.values());

        if(transactionTableStats != null) {
            int sz = transactionTableStats.size();
            ArrayList<ElapsedTimeStats> v = new ArrayList<ElapsedTimeStats>(sz);
            ArrayList<ElapsedTimeStats> x = new ArrayList<ElapsedTimeStats>(sz);

            // Tables whose names contain "_VXX" are summarised apart from all other tables.
            for(ElapsedTimeStats stat : transactionTableStats.values()) (stat.name.contains("_VXX") ? v : x).add(stat);
            builder.append("\n");
            // summary returns null for a group with no tables, so a null entry can reach
            // ctx.print.
            ctx.print(builder, Arrays.asList(
                          ElapsedTimeStats.summary("Transaction Table Summary", "All transaction tables.", x),
                          ElapsedTimeStats.summary("Transaction VXX Table Summary", "All transaction VXX tables.", v)
                      ));

            builder.append("\n");
            x.clear();
            // The x list is reused after clear() to print every non-empty table individually,
            // sorted by name.
            for(ElapsedTimeStats stat : transactionTableStats.values()) if(!stat.isEmpty()) x.add(stat);

            ctx.print(builder, x);
        }

        return builder.toString();
    }


    // ---------- --------- Helper Methods ---------- ---------


    public void add(ElapsedTimeStats stat) {
        // A disabled stat is ignored here, so a caller adding directly gets the same filtering as
        // visit.
        if(!stat.isEnabled()) return;
        // The other maps are created lazily and stay null until an enabled stat arrives, so their
        // getters may return null.
        if(elapsedStats == null) elapsedStats = new TreeMap<String, ElapsedTimeStats>();
        // A stat with a name already present replaces the earlier one.
        elapsedStats.put(stat.name, stat);
    }


    public void addTransactionTableStats(ElapsedTimeStats stat) {
        if(!stat.isEnabled()) return;
        if(transactionTableStats == null) transactionTableStats = new TreeMap<String, ElapsedTimeStats>();
        transactionTableStats.put(stat.name, stat);
    }


    public void setTransactionTableStats(Map<String, ElapsedTimeStats> stats) {
        // A TreeMap, or null, is kept as the caller's own instance. Any other map is copied into a
        // TreeMap so that name ordering holds for printing.
        transactionTableStats = stats == null || stats instanceof TreeMap ? stats : new TreeMap<String, ElapsedTimeStats>(stats);
    }


    public Map<String, ElapsedTimeStats> getTransactionTableStats() { return transactionTableStats; }


    public void add(PredicateStats stat) {
        if(!stat.isEnabled()) return;
        if(predicateStats == null) predicateStats = new TreeMap<String, PredicateStats>();
        predicateStats.put(stat.name, stat);
    }


    public void setPredicateStats(Map<String, PredicateStats> stats)
    {
        predicateStats = stats == null || stats instanceof TreeMap ? stats : new TreeMap<String, PredicateStats>(stats);
    }


    public Map<String, PredicateStats> getPredicateStats() { return predicateStats; }


    public void add(StringStat stat) {
        if(!stat.isEnabled()) return;
        if(stringStats == null) stringStats = new TreeMap<String, StringStat>();
        stringStats.put(stat.name, stat);
    }


    public void add(CountStat stat) {
        if(!stat.isEnabled()) return;
        if(countStats == null) countStats = new TreeMap<String, CountStat>();
        countStats.put(stat.name, stat);
    }


    public void setCountStats(Map<String, CountStat> stats) {
        countStats = stats == null || stats instanceof TreeMap ? stats : new TreeMap<String, CountStat>(stats);
    }


    public Map<String, StringStat> getStringStats() { return stringStats; }


    public void setStringStats(Map<String, StringStat> stats) {
        stringStats = stats == null || stats instanceof TreeMap ? stats : new TreeMap<String, StringStat>(stats);
    }


    public Map<String, CountStat> getCountStats() { return countStats; }


    public void setElapsedStats(Map<String, ElapsedTimeStats> stats) {
        elapsedStats = stats == null || stats instanceof TreeMap ? stats : new TreeMap<String, ElapsedTimeStats>(stats);
    }


    public Map<String, ElapsedTimeStats> getElapsedStats() { return elapsedStats; }


    /**
     * Stat names that the derived getters look up in the maps.
     */
    public static enum WellKnownName
    {

        MEH_FETCH("Run.MEH.Fetch"),
        SAS_SCORE("Run.SAS.Score"),
        SAS_RESOLVE("Run.SAS.Resolve"),
        SAS_WAIT("Run.SAS.Channel Contention"),
        ENGINE_RUN("Run"),
        FAILED("Run.Failed");


        /**
         * The stat name used as the key in the stat maps.
         */
        public final String name;


        WellKnownName(String name) { this.name = name; }
    }


    @Override
public void visit(Stat stat)
    {
        // Null and disabled stats are skipped before conversion.
        if(stat == null || !stat.isEnabled()) return;
        // Conversion happens before dispatch, so the type checked below is that of the converted
        // stat.
        stat = stat.toJMX();
        // An unmatched type trips the assert only when assertions are enabled; otherwise it is
        // silently dropped.
        if(stat instanceof ElapsedTimeStats) add((ElapsedTimeStats)stat);
        else if(stat instanceof PredicateStats) add((PredicateStats)stat);
        else if(stat instanceof CountStat) add((CountStat)stat);
        else if(stat instanceof StringStat) add((StringStat)stat);
        else assert(false) : stat.getClass();
    }

    /**
     * Collects the stats of a visit, for printing.
     */
    public static class Collector implements Stat.Visitor {
        /**
         * Each Collector owns a fresh OSEStats and forwards every visited stat to it.
         */
        public final OSEStats stats = new OSEStats();

        @Override
        public void visit(Stat stat) {
            stats.visit(stat);
        }
    }

}

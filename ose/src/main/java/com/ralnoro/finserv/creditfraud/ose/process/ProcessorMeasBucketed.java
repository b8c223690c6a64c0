/*
 * Collects one reporting interval's transaction measurements, sorted into buckets by task id, and
 * renders them as text log lines or CSV intervals. The agg and updateCounts methods feed
 * ProcessorMeas accumulators, which add creates when first needed. finish stamps the end time and
 * snapshots TPS per bucket and, if enabled, per connection. updateGuages replaces the gauge rows.
 * The reporting methods walk the bucket types that have measurements or gauges, in enum order, and
 * gather rows in the order gauges, connection TPS, measurements, then TPS. Most methods lock the
 * instance, so the concurrent maps are also guarded by that monitor.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TPS;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class ProcessorMeasBucketed implements CsvConstants {
    
    protected final static Logger log = Logger.getLogger(ProcessorMeasBucketed.class);
   
	
	
	/**
	 * Only the four listed task ids select s, a, b or c. Every other id falls through to p,
	 * including 600000002, which is p's own id. For example, 300000000 gives a and 12345 gives p.
	 */
	public static final ProcessorMeasBucketTypes mapTaskId(int taskId) {
		if (taskId == 200000000)
			return ProcessorMeasBucketTypes.s;
		if (taskId == 300000000)
			return ProcessorMeasBucketTypes.a;
		if (taskId == 400000000)
			return ProcessorMeasBucketTypes.b;
		if (taskId == 500000000)
			return ProcessorMeasBucketTypes.c;
		return ProcessorMeasBucketTypes.p;
	}
    
	/**
	 * Resolves the display name through ProcessorContext using the enum's task id, so the name
	 * depends on that context's mapping.
	 */
	public static final String getBucketName(ProcessorMeasBucketTypes bucketType)
	{
	    return ProcessorContext.getTaskName(bucketType.getId());
	}
    /**
     * Selects which row groups getAsCsvInterval emits. The value all selects every group, as
     * dotype shows.
     */
    private static enum ProcessorMeasMetricTypes {
        all,
        conn,
        meas,
        tps,
    }
    /**
     * Measurement accumulator per bucket, created only through add while the instance lock is
     * held.
     */
    private final ConcurrentHashMap<ProcessorMeasBucketTypes, ProcessorMeas> buckets = new ConcurrentHashMap<ProcessorMeasBucketTypes, ProcessorMeas>();
    /**
     * Per-connection TPS maps per bucket. finish replaces them when per-connection measurement is
     * enabled and otherwise clears them.
     */
    private final ConcurrentHashMap<ProcessorMeasBucketTypes, TreeMap<Long, TPS>> bucketconntps = new ConcurrentHashMap<ProcessorMeasBucketTypes, TreeMap<Long, TPS>>();
    /**
     * Gauge rows per bucket. updateGuages clears and rebuilds the whole map on each call.
     */
    private final ConcurrentHashMap<ProcessorMeasBucketTypes, List<CsvMetrics.CsvRow>> bucketguages = new ConcurrentHashMap<ProcessorMeasBucketTypes, List<CsvMetrics.CsvRow>>();
    /**
     * TPS snapshots taken by updateTPS. When a bucket has no snapshot, getTPS computes a live
     * value instead.
     */
    private final ConcurrentHashMap<ProcessorMeasBucketTypes, TPS> buckettps = new ConcurrentHashMap<ProcessorMeasBucketTypes, TPS>();
	/**
	 * Stays null until finish() runs. While it is null, toTPS measures up to the current time.
	 */
	public final AtomicReference<Date> finish = new AtomicReference<Date>();
	public final Date start;

	/**
	 * Budget map as passed by the caller. It serves the c and p buckets and is the source for the
	 * three per-input copies.
	 */
	private final Map<Integer, TaskMeasParams> timeLimits;
	/**
	 * Copies of timeLimits built by fixbudgets, each with key 10000004 overridden by that input
	 * bucket's own budget.
	 */
	private final Map<Integer, TaskMeasParams> timeLimits_input;
	private final Map<Integer, TaskMeasParams> timeLimits_inputsaf;
	private final Map<Integer, TaskMeasParams> timeLimits_inputbatch;
	private final AtomicReference<CsvMetrics.OseMetricIntervalType> intervaltype = new AtomicReference<CsvMetrics.OseMetricIntervalType>();
	private final AtomicLong intervalnum = new AtomicLong(1);
	private final AtomicLong clearNum = new AtomicLong(1);
	public final AtomicBoolean isCheckedOut = new AtomicBoolean(false);

	/**
	 * timeLimits must be assigned before the fixbudgets calls, because fixbudgets iterates it. A
	 * null budgets map would therefore fail during construction.
	 */
	public ProcessorMeasBucketed(CsvMetrics.OseMetricIntervalType itag, long clearNumber, long intervalNumber, final Map<Integer, TaskMeasParams> budgets, Date start) {
		this.intervaltype.set(itag);
		this.intervalnum.set(intervalNumber);
		this.clearNum.set(clearNumber);
		this.timeLimits = budgets;
		this.timeLimits_input = fixbudgets(ProcessorMeasBucketTypes.s);
		this.timeLimits_inputsaf = fixbudgets(ProcessorMeasBucketTypes.a);
		this.timeLimits_inputbatch = fixbudgets(ProcessorMeasBucketTypes.b);
		this.start = start;
	}

	/**
	 * Unconditionally replaces any existing bucket. Callers first check buckets.get under the same
	 * lock, so an existing accumulator is not overwritten.
	 */
	private synchronized ProcessorMeas add(ProcessorMeasBucketTypes category){
	    ProcessorMeas m = new ProcessorMeas(getbudgets(category));
	    buckets.put(category, m);
	    return m;
	}
	

	/** Takes a set of fresh measurements and adds them to our grand totals
	 * 
	 * @param trans - the complete set of transaction measurements for each transaction that was processed.
	 */
	public synchronized void agg(int task, Collection<TransactionMeas> trans) {
        // An empty trans collection still creates the bucket, which makes isEmpty false and puts
        // the bucket into the reports.
        ProcessorMeasBucketTypes category = mapTaskId(task);
        ProcessorMeas bucket = buckets.get(category);
        if (bucket == null){
            bucket = add(category);
        }
        for (TransactionMeas tran : trans){
            bucket.agg(tran);
        }
	}
	/**
	 * Merges a whole ProcessorMeas into the category's bucket. merge and getAsOneBucket use this
	 * path.
	 */
	public synchronized void agg(ProcessorMeasBucketTypes category, ProcessorMeas meas) {
        ProcessorMeas bucket = buckets.get(category);
        if (bucket == null){
            bucket = add(category);
        }
        bucket.merge(meas);
	}
	
	
	
	
	
	
	/**
	 * For p, the count is the sum across all buckets, via getTranCount. For other types, only that
	 * bucket's count is used, and it is 0 if the bucket does not exist. For example, with s=120
	 * and a=30, p counts 150 and s counts 120, both over the same start-to-finish span.
	 */
	private synchronized TPS createTPS(ProcessorMeasBucketTypes bucketType){
	    int num=0;
	    if (ProcessorMeasBucketTypes.p == bucketType){
	        num = this.getTranCount();
	    } else {
	        ProcessorMeas bucket = getBucket(bucketType);
	        if (bucket != null){
	            num = bucket.getTranCount();
	        }
	    }
	    return toTPS(num);
	}
	
	/**
	 * Passes when the filter is all or equals the kind. For example, dotype(conn, all) is true and
	 * dotype(meas, conn) is false.
	 */
	private static boolean dotype(ProcessorMeasMetricTypes kind, ProcessorMeasMetricTypes filter){
	    if (ProcessorMeasMetricTypes.all == filter){
	        return true;
	    }
	    if (kind == filter){
	        return true;
	    }
	    return false;
	}
	
	public synchronized void finish(ConnectionServerContext inputConn, ConnectionServerContext inputSafConn, ConnectionServerContext inputBatchConn, ConcurrentHashMap<Integer, PostProcessQueue> queues){
		// The end time must be set before updateTPS, so the snapshots use a fixed end instead of
		// the current time.
		this.finish.set(new Date());
		updateTPS();
		if (SystemContext.EnableMeasPerConn.get()){
		    // All three connection contexts must be non-null on this path, because getConnTPS is
		    // called on each of them.
		    updateTPSConn(inputConn, inputSafConn, inputBatchConn);
		} else {
		    bucketconntps.clear();
		}		
	}
	/**
	 * Copies every budget entry, then puts the budget stored under the bucket's task id at key
	 * 10000004. For s, result[10000004] becomes timeLimits[200000000]. If that budget is missing,
	 * an error is logged and the copy keeps the original entry for 10000004, if there is one.
	 */
	private Map<Integer, TaskMeasParams> fixbudgets(ProcessorMeasBucketTypes task){
		Map<Integer, TaskMeasParams> result = new HashMap<Integer, TaskMeasParams>();
		for(Integer key:timeLimits.keySet()) {
			result.put(key, timeLimits.get(key));
		}
		TaskMeasParams budget = timeLimits.get(task.taskid);
		if (null==budget) {
			log.error("cant find buget for " + task);
		}else {
			result.put(10000004, budget);
		}
		return result;
	}

	/**
	 * Builds rows in the fixed order gauges, connection TPS, measurement rows, TPS row. A meas
	 * filter yields both the gauge rows and the measurement rows. The conn and tps filters yield
	 * only their own group.
	 */
	private synchronized CsvMetrics.CsvInterval getAsCsvInterval(ProcessorMeasBucketTypes bucket, ProcessorMeasMetricTypes type){
	    CsvMetrics.CsvInterval interval = CsvMetrics.newInterval(this, bucket);
	    ArrayList<CsvMetrics.CsvRow> rows = new ArrayList<CsvMetrics.CsvRow>();
	    interval.setRows(rows);
	    if (dotype(ProcessorMeasMetricTypes.meas, type)){//guage based rows first, in order
	        List<CsvMetrics.CsvRow> list = getBucketGuages(bucket);
	        if (list != null) rows.addAll(list);
	    }
	    if (dotype(ProcessorMeasMetricTypes.conn, type)){//conn rows (if enabled)
	        List<CsvMetrics.CsvRow> list = getAsCsvTpsConn(bucket);
	        if (list != null) rows.addAll(list);
	    }
	    if (dotype(ProcessorMeasMetricTypes.meas, type)){//meas
	        ProcessorMeas m = getBucket(bucket);
	        if (m != null){
	            List<CsvMetrics.CsvRow> list = m.toCSVRows();
	            if (list != null) rows.addAll(list);
	        }
	    }
	    if (dotype(ProcessorMeasMetricTypes.tps, type)){//tps
	        CsvMetrics.CsvRow row = getAsCsvTps(bucket);
	        if (row != null) rows.add(row);
	    }
	    return interval;
	}
	private synchronized CsvMetrics.CsvRow getAsCsvTps(ProcessorMeasBucketTypes bucket){
	    TPS tps = getTPS(bucket);
	    if (tps == null) return null;
	    // The connection number -1 marks a bucket-level row rather than a per-connection row.
	    return CsvMetrics.createTps(bucket, tps, -1L);
	}
	private synchronized List<CsvMetrics.CsvRow> getAsCsvTpsConn(ProcessorMeasBucketTypes bucket){
	    List<CsvMetrics.CsvRow> result = new ArrayList<CsvMetrics.CsvRow>();
        // Uses the static helper with isclosed false, so these rows always come from createTps.
        result.addAll(getAsCsvTpsConn(bucket, getBucketConnTps(bucket), false));
        return result;
	}
    /**
     * Static synchronized, so it locks the class rather than the instance. Rows follow the map's
     * key iteration order. Connection 0 and null entries are skipped, and idle connections (count
     * 0) appear only with verbose reports.
     */
    private static synchronized List<CsvMetrics.CsvRow> getAsCsvTpsConn(ProcessorMeasBucketTypes bucket, Map<Long,TPS> tpsmap, boolean isclosed){
        List<CsvMetrics.CsvRow> result = new ArrayList<CsvMetrics.CsvRow>();
        if (tpsmap==null) return result;
        for (Long connNum : tpsmap.keySet()){
            if (connNum ==0) continue;
            TPS tps = tpsmap.get(connNum);
            if (tps == null) continue;
            if (tps.count > 0 || SystemContext.getUseVerboseReports()){
                if (!isclosed){
                    result.add(CsvMetrics.createTps(bucket, tps, connNum));
                } else {
                    result.add(CsvMetrics.createTpsClosed(bucket, tps, connNum));
                }
            }
            
        }
        return result;
    }
	protected synchronized ProcessorMeas getBucket(ProcessorMeasBucketTypes btype){
	    return this.buckets.get(btype);
	}
	private synchronized Map<Long, TPS> getBucketConnTps(ProcessorMeasBucketTypes btype){
	    return this.bucketconntps.get(btype);
	}
	public synchronized List<CsvMetrics.CsvRow> getBucketGuages(ProcessorMeasBucketTypes bucketType){
	    List<CsvMetrics.CsvRow> rows = this.bucketguages.get(bucketType);
	    return rows;
	}
	private synchronized TPS getBucketTps(ProcessorMeasBucketTypes btype){
	    return this.buckettps.get(btype);
	}
	/**
	 * Returns the union of the measurement and gauge keys, sorted in enum declaration order (a, s,
	 * b, c, p). A bucket that has only gauges still gets a report section. Buckets that hold only
	 * TPS or connection data are not included.
	 */
	private synchronized TreeSet<ProcessorMeasBucketTypes> getBucketTypes(){
	    TreeSet<ProcessorMeasBucketTypes> sortedtypes = new TreeSet<ProcessorMeasBucketTypes>();
	    for (ProcessorMeasBucketTypes type : this.buckets.keySet()){
	        sortedtypes.add(type);
	    }
        for (ProcessorMeasBucketTypes type : this.bucketguages.keySet()){
            sortedtypes.add(type);
        }
	    return sortedtypes;
	}
	/**
	 * The s, a and b buckets get their adjusted copies. Bucket c and the p fallback use the
	 * unmodified timeLimits.
	 */
	private synchronized Map<Integer, TaskMeasParams> getbudgets(ProcessorMeasBucketTypes task){
		if (task == ProcessorMeasBucketTypes.s) {
			return timeLimits_input;
		}else if (task == ProcessorMeasBucketTypes.a) {
			return timeLimits_inputsaf;
		}else if (task == ProcessorMeasBucketTypes.b) {
			return timeLimits_inputbatch;
		}
		return timeLimits;
	}
	public synchronized Date getFinish(){
		return this.finish.get();
	}
	public long getIntervalNum() {
		return this.intervalnum.get();
	}
	public long getClearNum() {
		return this.clearNum.get();
	}
	public synchronized CsvMetrics.OseMetricIntervalType getIntervalType() {
		return this.intervaltype.get();
	}
	/**
	 * Combines task name, interval number, interval type, and the start-to-finish span rendered by
	 * TPS.toIntervalString.
	 */
	private synchronized String getLogMeasHeading(int id) {
		StringBuilder sb = new StringBuilder();
		sb.append("Measurements in category ");
		sb.append(ProcessorContext.getTaskName(id));
		sb.append(" interval ");
		sb.append(getIntervalNum());
		sb.append(" ");
		sb.append(getIntervalType());
		sb.append(" ");
		sb.append(TPS.toIntervalString(getStart(), getFinish()));
		return sb.toString();
	}
	/**
	 * Bucket p is labelled "Overall". A non-negative conn adds the connection number, and for
	 * closed connections "Closed" directly after it, so conn 7 closed gives "<name> 7Closed <tps>"
	 * and conn -1 gives "<name> <tps>".
	 */
	private synchronized String getLogTpsString(ProcessorMeasBucketTypes bucketType, TPS tps, long conn, boolean isclosed){
	    StringBuilder sb = new StringBuilder();
	    String tpsscope = null;
	    bucketType.getName();
	    if (bucketType == ProcessorMeasBucketTypes.p){
            tpsscope = "Overall";
        } else {
            tpsscope = bucketType.getName();
        }
	    sb.append(tpsscope);
	    sb.append(" ");
	    if (conn >= 0){
	        sb.append (conn);
	        if (isclosed ){
	            sb.append("Closed");
	        }
	        sb.append(" ");
	    }
        sb.append(tps.toString());
	    return sb.toString();
	}
	public synchronized ProcessorMeasBucketed getAsOneBucket(){
	    // The copy gets interval type M, shares timeLimits, and has no finish time, gauges or TPS
	    // snapshots. Its TPS is therefore computed up to the current time.
	    ProcessorMeasBucketed onebucket = new ProcessorMeasBucketed(CsvMetrics.OseMetricIntervalType.M, this.clearNum.get(), this.intervalnum.get(), this.timeLimits, this.start);
	    for (ProcessorMeas m : this.buckets.values()){
	        // Every bucket's measurements are folded into the single p bucket, which is built with
	        // the p budgets.
	        onebucket.agg(ProcessorMeasBucketTypes.p, m);
	    }
	    return onebucket;
	}
	public Date getStart(){
		return this.start;
	}
	public synchronized TPS getTPS(){
	    return getTPS(ProcessorMeasBucketTypes.p);
	}
	/**
	 * A snapshot taken by finish wins. Otherwise createTPS builds the value from the current
	 * counts.
	 */
	private synchronized TPS getTPS(ProcessorMeasBucketTypes bucketType){
	    TPS tps = getBucketTps(bucketType);
	    if (tps != null){
	        return tps;
	    }
	    return createTPS(bucketType);
	}
	/**
	 * Sums every bucket, including p itself, into an int.
	 */
	public synchronized int getTranCount() {
		int count = 0;
		for (ProcessorMeas m : this.buckets.values()){
			count += m.getTranCount();
		}
		return count;
	}
	/**
	 * Reads the map without the instance lock. Returns null when the task's category has no bucket
	 * yet.
	 */
	public TransactionCounts getTranCounts(int id) {
		ProcessorMeas meas = this.buckets.get(mapTaskId(id));
		if (meas != null) {
			return meas.getTranCounts();
		}
		return null;
	}
	/**
	 * Checks only the measurement buckets, so an instance that holds only gauges still counts as
	 * empty.
	 */
	public synchronized boolean isEmpty(){
		return this.buckets.size() == 0;
	}
	/** Dumps all the accumulated measurements to the performance log.
	 * 
	 * @param logger - the logger to dump the metrics out on.
	 */
	public synchronized int logMeas(Logger logger, boolean ascsv, boolean onebucket) {
		// Has three modes. CSV mode logs every bucket's full interval and ignores onebucket.
		// Onebucket mode collapses everything into p and logs it as text. Otherwise it writes
		// per-bucket text sections. The return value sums the counts reported by the callees.
		int count = 0;
		if (ascsv) {
		    for (ProcessorMeasBucketTypes bucketType : getBucketTypes()){
		        CsvMetrics.CsvInterval interval = getAsCsvInterval(bucketType, ProcessorMeasMetricTypes.all);
		        if (interval.hasRows()){
		            count += interval.log(logger, ascsv);
		        }
		    }
		    return count;
		} 
		if (onebucket){
		    ProcessorMeasBucketed one = this.getAsOneBucket();
            // Passing false for onebucket stops the copy from collapsing itself again.
            count = one.logMeas(logger, ascsv, false);
            return count;
		}
		
		
		for (ProcessorMeasBucketTypes bucketType : getBucketTypes()){
		    ProcessorMeas m = getBucket(bucketType);
		    // Bucket types that have gauges but no measurements are skipped in text mode. CSV mode
		    // still emits them.
		    if (m==null) continue;
		    logger.info(getLogMeasHeading(bucketType.getId()));
		    count += logTPS(logger, bucketType, ascsv);
	        // In text mode, gauge rows appear only with verbose reports. CSV mode always includes
	        // them.
	        if (SystemContext.getUseVerboseReports()) {
	            count += logGuages(logger, bucketType, ascsv);
	        }
	        count += m.logMeas(logger);
	        count += logTPSConn(logger, bucketType, ascsv);
		}
		return count;
	}
	/**
	 * Logs a heading per measurement bucket, then that bucket's own metrics output. Gauge-only
	 * types are skipped.
	 */
	public synchronized int logMetrics(Logger logger) {
		int count = 0;
		for (ProcessorMeasBucketTypes bucketType : getBucketTypes()){
            ProcessorMeas m = this.buckets.get(bucketType);
            if (m == null) continue;
            logger.info(getLogMeasHeading(bucketType.getId()));
            count +=  m.logMetrics(logger);
		}
		return count;
	}
	private synchronized int logGuages(Logger logger, ProcessorMeasBucketTypes bucketType, boolean ascsv){
	    int count = 0;
	    List<CsvMetrics.CsvRow> rows = getBucketGuages(bucketType);
	    // Returns early when the bucket has no gauge list or the list is empty.
	    if (rows == null || rows.size() < 1) return count;
	    for (CsvMetrics.CsvRow row : rows){
	        StringBuilder sb = new StringBuilder();
	        if (ascsv){
	            sb.append(row.toCSV());
	        } else {
	            sb.append(row.toString());
	        }
	        logger.info(sb.toString());
	    }
	    return count;
	}
	public synchronized int logTPS(Logger logger, boolean ascsv){
	    return logTPS(logger, ProcessorMeasBucketTypes.p, ascsv);
	}
	private synchronized int logTPS(Logger logger, ProcessorMeasBucketTypes bucketType, boolean ascsv){
	    // Uses the finish snapshot when present, otherwise a live value, and logs one line for the
	    // bucket.
	    TPS tps = getTPS(bucketType);
	    if (tps == null) return 0;
	    if (ascsv){
	        CsvMetrics.CsvRow row = getAsCsvTps(bucketType);
	        logger.info(row.toString());
	        return 1;
	    }
	    logger.info(getLogTpsString(bucketType, tps, -1, false));
	    return 1;
	}
	/**
	 * Visits only bucket types returned by getBucketTypes, so per-connection TPS stored under a
	 * type with no measurements or gauges is not logged.
	 */
	public synchronized int logTPSConn(Logger logger, boolean ascsv){
	    int count=0;
	    for (ProcessorMeasBucketTypes bucketType : getBucketTypes()){
	        count += logTPSConn( logger, bucketType, ascsv);
	    }
	    return count;
	}
	private synchronized int logTPSConn(Logger logger, ProcessorMeasBucketTypes bucketType, boolean ascsv){
	    int count = 0;
	    
	    // CSV mode emits a conn-only interval. Text mode logs one line per qualifying connection.
	    if (ascsv){
	        CsvMetrics.CsvInterval interval = getAsCsvInterval(bucketType, ProcessorMeasMetricTypes.conn);
	        if (interval.hasRows()){
	            count += interval.log(logger, ascsv);
	        }	        
	        return count;
	    }
        count += logTPSConn(logger, bucketType, getBucketConnTps(bucketType), false);
	    return count;
	}
	/**
	 * Counts only lines actually logged, using the same count-or-verbose filter as the CSV helper.
	 * Unlike that helper, it does not skip connection 0.
	 */
	private synchronized int logTPSConn(Logger logger, ProcessorMeasBucketTypes bucketType, Map<Long, TPS> tpsmap, boolean isclosed){
	    int count = 0;
	    if (tpsmap == null || tpsmap.size() == 0) return count;
	    for(Long conn : tpsmap.keySet()){
	        TPS tps = tpsmap.get(conn);
	        if (tps ==null) continue;
	        if (tps.count > 0 || SystemContext.getUseVerboseReports()){
	            logger.info(getLogTpsString(bucketType, tps, conn, isclosed));
	            count++;
	        }
	    }
	    return count;
	}
	/**
	 * Folds each of other's measurement buckets into the matching bucket here. other's gauges, TPS
	 * snapshots and times are not merged.
	 */
	public synchronized void merge(ProcessorMeasBucketed other){
	    for (ProcessorMeasBucketTypes bucketType : other.buckets.keySet()){
	        ProcessorMeas m = other.buckets.get(bucketType);
	        this.agg(bucketType, m);
	    }
	}
	public synchronized void setIntervalType(CsvMetrics.OseMetricIntervalType type) {
		this.intervaltype.set(type);
	}
	
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(" ");
        for (ProcessorMeasBucketTypes bucketType : getBucketTypes()){
            ProcessorMeas meas = this.buckets.get(bucketType);
            if (meas == null) continue;
            sb.append(bucketType.toString());
            sb.append(" ");
            sb.append(meas.getTranCount());
            sb.append(" ");
        }
		return sb.toString();
	}

	
	/**
	 * The span runs from start to the finish time, or to the current time while finish is unset.
	 * For example, start 1000 ms, finish 6000 ms and 50 transactions give new TPS(1000, 6000, 50).
	 */
	public synchronized TPS toTPS(long trancount) {
		long time = 0;
		Date end = this.finish.get();
		if (end == null) {
			time = System.currentTimeMillis();
		} else {
			time = end.getTime();
		}
		return new TPS(this.start.getTime(), time, trancount);
	}

	public synchronized void updateCounts(long time, ErrorState errorState){
        // Error-state counts always go to the overall p bucket, whatever the task.
        ProcessorMeasBucketTypes category = ProcessorMeasBucketTypes.p;
        ProcessorMeas bucket = buckets.get(category);
        if (bucket == null){
            bucket = add(category);
        }
        bucket.updateCounts(time, errorState);
	}
	public synchronized void updateCounts(int task, ProcessorMessage pm){
        // Per-message counts are routed by task, so they land in s, a, b, c or p.
        ProcessorMeasBucketTypes category = mapTaskId(task);
        ProcessorMeas bucket = buckets.get(category);
        if (bucket == null){
            bucket = add(category);
        }
        bucket.updateCounts(pm);
	}
	public synchronized void updateCounts(long time, Collection<OseErrorContext.OseErrorCodeHistory> oseErrors, Collection<OseErrorContext.IntegerErrorCodeHistory> sqlErrors, Collection<OseErrorContext.IntegerErrorCodeHistory> mqErrors){
       // Error-code histories, like error states, are recorded only in the p bucket.
       ProcessorMeasBucketTypes category = ProcessorMeasBucketTypes.p;
       ProcessorMeas bucket = buckets.get(category);
       if (bucket == null){
           bucket = add(category);
       }
       bucket.updateCounts(time, oseErrors, sqlErrors, mqErrors);
	}
	protected synchronized void updateGuages(ConnectionServerContext conn, OseControllerContext oseContext, ConnectionServerContext inputConn, ConnectionServerContext inputSafConn, ConnectionServerContext inputBatchConn, ConcurrentHashMap<Integer, PostProcessQueue> queues, List<CsvMetrics.CsvRow> addthese){
	    // Clearing first ensures no gauge rows from the previous call survive. Bucket c is rebuilt
	    // only when conn is non-null.
	    bucketguages.clear();
	    //create new lists of guages rows and put them in by bucket
	    List<CsvMetrics.CsvRow> rows = null;
	    CsvMetrics.CsvRow row = null;
	    if (conn != null){
	        rows = CsvMetrics.createConnRows(ProcessorMeasBucketTypes.c, conn);
	        bucketguages.put(ProcessorMeasBucketTypes.c, rows);
	    }
	    //input conn
        rows = CsvMetrics.createConnRows(ProcessorMeasBucketTypes.s, inputConn);
        bucketguages.put(ProcessorMeasBucketTypes.s, rows);
        //input-saf conn
        rows = CsvMetrics.createConnRows(ProcessorMeasBucketTypes.a, inputSafConn);
        bucketguages.put(ProcessorMeasBucketTypes.a, rows);
        //input-batch conn
        rows = CsvMetrics.createConnRows(ProcessorMeasBucketTypes.b, inputBatchConn);
        bucketguages.put(ProcessorMeasBucketTypes.b, rows);
	    //jvm rows
	    rows = new ArrayList<CsvMetrics.CsvRow>();
        List<CsvMetrics.CsvRow> jvmrows = JvmMetrics.toCSVRowsForAnInterval(this.intervalnum.get(), "");
        rows.addAll(jvmrows);
        for (PostProcessQueue queue : queues.values()){
            rows.addAll(queue.toCSVRows());
        }
        List<CsvMetrics.CsvRow> oserows = CsvMetrics.createOseRows(oseContext, 0L);
        rows.addAll(oserows);

        if (addthese != null && addthese.size() > 0){
            rows.addAll(addthese);
        }
        bucketguages.put(ProcessorMeasBucketTypes.p, rows);
	}
    protected synchronized void updateTPS(){
        // Snapshots s, b, a and p only, so bucket c keeps a live TPS through getTPS. finish calls
        // this after stamping the end time.
        buckettps.clear();
        buckettps.put(ProcessorMeasBucketTypes.s, createTPS(ProcessorMeasBucketTypes.s));
        buckettps.put(ProcessorMeasBucketTypes.b, createTPS(ProcessorMeasBucketTypes.b));
        buckettps.put(ProcessorMeasBucketTypes.a, createTPS(ProcessorMeasBucketTypes.a));
        buckettps.put(ProcessorMeasBucketTypes.p, createTPS(ProcessorMeasBucketTypes.p));
    }
    protected synchronized void updateTPSConn(ConnectionServerContext inputConn, ConnectionServerContext inputSafConn, ConnectionServerContext inputBatchConn){
        // Stores whatever each context returns as the TPS map for s, a and b, replacing all
        // earlier entries.
        bucketconntps.clear();
        //input conn
        bucketconntps.put(ProcessorMeasBucketTypes.s, inputConn.getConnTPS());
        //input-saf conn
        bucketconntps.put(ProcessorMeasBucketTypes.a, inputSafConn.getConnTPS());
        //input-batch conn
        bucketconntps.put(ProcessorMeasBucketTypes.b, inputBatchConn.getConnTPS());
    }

	/**
	 * Writes the same full per-bucket intervals as the CSV branch of logMeas, but to the writer.
	 * It counts what interval.write reports.
	 */
	protected synchronized int writeMeas(BufferedWriter writer, boolean ascsv) throws IOException {
		int count=0;
        for (ProcessorMeasBucketTypes bucketType : getBucketTypes()){
            CsvMetrics.CsvInterval interval = getAsCsvInterval(bucketType, ProcessorMeasMetricTypes.all);
            if (interval.hasRows()){
                count += interval.write(writer, ascsv);
            }
        }
        return count;
	}
	/**
	 * Writes only the TPS row of each bucket type.
	 */
	protected synchronized int writeTPS(BufferedWriter writer, boolean ascsv) throws IOException {
	    int count=0;
	    for (ProcessorMeasBucketTypes bucketType : getBucketTypes()){
	        CsvMetrics.CsvInterval interval = getAsCsvInterval(bucketType, ProcessorMeasMetricTypes.tps);
	        if (interval.hasRows()){
	            count += interval.write(writer, ascsv);
	        }
	    }
	    return count;
	}
	/**
	 * Writes only the per-connection TPS rows of each bucket type.
	 */
	protected synchronized int writeTPSConn(BufferedWriter writer, boolean ascsv) throws IOException {
        int count=0;
        for (ProcessorMeasBucketTypes bucketType : getBucketTypes()){
            CsvMetrics.CsvInterval interval = getAsCsvInterval(bucketType, ProcessorMeasMetricTypes.conn);
            if (interval.hasRows()){
                count += interval.write(writer, ascsv);
            }
        }
        return count;
	}
    /**
     * Declaration order (a, s, b, c, p) sets the order of report sections through getBucketTypes.
     * The ids of a, s, b and c match mapTaskId's constants. p's id does not, which leaves p as the
     * fallback.
     */
    public static enum ProcessorMeasBucketTypes {
        //int is taskId
        a(300000000),//input-saf
        s(200000000),//input
        b(400000000),//input-batch
        c(500000000),//conn
        p(600000002),//overall
        ;
        
        /**
         * fixbudgets reads this field directly to look up the bucket's own budget.
         */
        private final int taskid;
        private ProcessorMeasBucketTypes(int id){
            this.taskid = id;
        }
        int getId(){
            return this.taskid;
        }
        
        public String getName(){
            return ProcessorMeasBucketed.getBucketName(this);
        }
        
        
    }
}

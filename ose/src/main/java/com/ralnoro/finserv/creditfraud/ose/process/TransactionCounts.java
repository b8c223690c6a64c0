/*
 * Aggregates operational counts for a transaction-processing engine: input path, model branch
 * (Champ, Chall or none), SAF and async queueing outcomes, segment operations, and error, SQL, MQ
 * and task codes. Per-transaction data comes in through updateCounts(parser, context), and
 * periodic history drains come in through the time-stamped updateCounts overloads. Instances from
 * several workers can be folded together with merge. Keyed tallies are IntegerCounter maps held
 * behind AtomicReferences, so reset can swap in empty ones, while the single-value SimpleCounters
 * are zeroed in place. Totals are read back as log lines, as CSV rows and as a console metrics
 * map.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.ConsoleInterfaceBase;
import com.ralnoro.finserv.creditfraud.ose.Constants.OseIteration;
import com.ralnoro.finserv.creditfraud.ose.Constants.OseSegType;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext.IntegerErrorCodeHistory;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext.OseErrorCodeHistory;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.VariableSegmentParser;
import com.ralnoro.finserv.creditfraud.ose.process.CsvMetrics.CsvRow;
import com.ralnoro.finserv.creditfraud.ose.process.CsvMetrics.OseMetric1;
import com.ralnoro.finserv.creditfraud.ose.process.CsvMetrics.OseMetricCat1;
import com.ralnoro.finserv.creditfraud.ose.process.CsvMetrics.OseMetricCat2;
import com.ralnoro.finserv.creditfraud.ose.process.ErrorState.TaskErrorState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The constructor must run reset() so that every AtomicReference holder is populated before any
 * log, CSV, merge or update method dereferences it.
 */
public class TransactionCounts extends ConsoleInterfaceBase implements CsvConstants {
	
	/**
	 * Logger used by logError; the counting methods log through the Logger passed to logCounts
	 * instead.
	 */
	protected static final Logger llog = Logger.getLogger(TransactionCounts.class);
	
	/**
	 * IntegerCounter whose keys are task type ids. Its CSV rows and text name each key through
	 * ProcessorContext.getTaskName instead of printing the number, and unlike the base class it
	 * emits no total row.
	 */
	class TaskIdCounter extends IntegerCounter {
		TaskIdCounter() { super(); }
		TaskIdCounter(String n) { super (n); }
		
		
		/**
		 * One row per task type with a positive tally: cat1 task is the task name, cat2 opval is
		 * this counter's csvname, and M1 is the tally. For example, counts {4:2} in a "TaskRetry"
		 * counter give one row (name of task 4, TaskRetry, 2). An unnamed counter returns an empty
		 * list.
		 */
		public List<CsvRow> toCSVRows() {
			List<CsvRow> arr = new ArrayList<CsvRow>();
			if (StringUtils.isEmpty(csvname)) {
				return arr;
			}

			for (Integer s : counts.keySet()) {
				AtomicInteger num = counts.get(s);
				if (num.get() <= 0) continue;
				CsvRow c = CsvMetrics.createCount();
				c.setCat1(OseMetricCat1.task, ProcessorContext.getTaskName(s));
				c.setCat2(OseMetricCat2.opval, csvname);
				c.setM1(OseMetric1.num, num.get());
				arr.add(c);
			}
					
			return arr;
		}
		
		/**
		 * Builds "<task name> <csvname>=<n> " for each positive entry, trailing space included; an
		 * empty counter yields an empty string.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (Integer s : counts.keySet()) {
				AtomicInteger num = counts.get(s);
				if (num.get() <= 0) continue;
				sb.append(ProcessorContext.getTaskName(s));
				sb.append(" ");
				sb.append(csvname);
				sb.append("=");
				sb.append(num);
				sb.append(" ");
			}
			return sb.toString();
		}
	}
	
	/**
	 * Tally of occurrences per integer key (code, segment index or task type) plus a running
	 * total. The map is a ConcurrentHashMap of AtomicIntegers, so increments on an existing key
	 * are atomic.
	 */
	class IntegerCounter {
		
		/**
		 * Unnamed counter: the empty csvname makes every toCSVRows variant return no rows.
		 */
		IntegerCounter() { csvname = ""; title = ""; }
		/**
		 * title is the name passed through ByteUtils.padString with width 25 for log alignment.
		 * csvname is the name with every space removed, e.g. "SQL Retry" becomes "SQLRetry".
		 */
		IntegerCounter(String n) { title = ByteUtils.padString(n, 25, ByteUtils.UTF8_CHARSET); csvname = n.replaceAll(" ", ""); }
		
		
		
		/**
		 * CSV category value for this counter; when it is empty, the counter exports nothing.
		 */
		public final String csvname;
		public final String title;
		
		/**
		 * Raised by countVld one per call and by merge by the other counter's total; set and
		 * count(int,int) leave it unchanged.
		 */
		protected AtomicInteger total = new AtomicInteger();
		protected Map<Integer,AtomicInteger> counts = new ConcurrentHashMap<Integer,AtomicInteger>();
		
		/**
		 * Returns the live AtomicInteger for the key, or null if the key was never counted.
		 * Changes made through it bypass total.
		 */
		public AtomicInteger get(int s) {
			return counts.get(s);
		}
		
		/**
		 * Single-key increment through countVld, so a null key is ignored and total rises by one.
		 */
		public void count(Integer s) {
			countVld(s);
		}
		
		/**
		 * Increments each element once; a null or empty list does nothing. A repeated value counts
		 * each time it appears, e.g. [7,7,9] leaves 7 at 2 and 9 at 1, and raises total by 3.
		 */
		public void count(List<Integer> ivals) {
			if (ivals == null || ivals.size() == 0) return;
			for (Integer i : ivals) {
				count(i);
			}
		}
		
		/**
		 * Overwrites the key's tally with num, creating the entry if needed. Zero or negative num
		 * is ignored, so an existing tally cannot be cleared this way; total is unchanged.
		 */
		public void set(int s, int num) {
			if (num <= 0) return;
			AtomicInteger count = counts.get(s);
			if (count == null) {
				count = new AtomicInteger(0);
				counts.put(s, count);
			}
			count.set(num);
		}
		
		/**
		 * Adds num to the key's tally, starting a new entry at zero. Non-positive num is ignored,
		 * and unlike countVld this leaves total unchanged.
		 */
		public void count(int s, int num) {
			if (num <= 0) return;
			AtomicInteger count = counts.get(s);
			if (count == null) {
				count = new AtomicInteger(0);
				counts.put(s, count);
			}
			count.addAndGet(num);
		}
		
		/**
		 * Folds another map into this one through count(int,int), skipping non-positive entries;
		 * merge adds the total separately.
		 */
		public void count(Map<Integer,AtomicInteger> vals) {
			for (Integer s : vals.keySet()) {
				AtomicInteger num = vals.get(s);
				if (num.get() <= 0) continue;
				count(s,num.get());
			}
		}
		
		/**
		 * The per-call increment path: adds one to the key's tally and one to total. A null key is
		 * ignored.
		 */
		public void countVld(Integer val) {
			if (val == null) return;
			AtomicInteger count = counts.get(val);
			if (count == null) {
				count = new AtomicInteger(0);
				counts.put(val, count);
			}
			count.incrementAndGet();
			total.incrementAndGet();
		}
	
		
		/**
		 * Adds the other counter's total and its per-key tallies. The lock is on the receiving
		 * counter only; c is read without locking. Example: this {5:1} with total 1, merged with
		 * {5:2, 8:1} with total 3, gives {5:3, 8:1} with total 4.
		 */
		public synchronized void merge(IntegerCounter c) {
			total.addAndGet(c.total());
			count(c.counts);
		}
		
		
		/**
		 * Number of distinct keys, not the sum of tallies; callers use size()>0 to decide whether
		 * a counter is logged or exported.
		 */
		public int size() {
			return counts.size();
		}
		
		public int total() {
			return total.get();
		}
		
		/**
		 * One row per positive key, with cat1 holding csvname and cat2 holding the key as text,
		 * then a closing row with cat2 tot carrying total(). Example: "SQL" after three
		 * countVld(100) calls yields (SQL,100,3) and (SQL,tot,3). An unnamed counter gives an
		 * empty list.
		 */
		protected List<CsvRow> toCSVRows(OseMetricCat1 cat1, OseMetricCat2 cat2) {
			List<CsvRow> arr = new ArrayList<CsvRow>();
			if (StringUtils.isEmpty(csvname)) {
				return arr;
			}

			for (Integer s : counts.keySet()) {
				AtomicInteger num = counts.get(s);
				if (num.get() <= 0) continue;
				CsvRow c = CsvMetrics.createCount();
				c.setCat1(cat1, csvname);
				c.setCat2(cat2, s.toString());
				c.setM1(OseMetric1.num, num.get());
				arr.add(c);
			}
			
			
			// The total row is added even when no key produced a row, so a named empty counter
			// still exports one row with 0.
			CsvRow c = CsvMetrics.createCount();
			c.setCat1(cat1, csvname);
			c.setCat2(OseMetricCat2.tot);
			c.setM1(OseMetric1.num, total());
			arr.add(c);
					
			
			return arr;
		}
		
		/**
		 * Title, then the total and a space when the total is positive, then the map's own text.
		 * For example, with title T and three counts of key 100 this gives "T3 {100=3}".
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(title);
			int tot = total();
			if (tot > 0) {
				sb.append(tot + " ");
			}
			sb.append(counts.toString());
			return sb.toString();
		}
	}
	
	/**
	 * Named single AtomicInteger for whole-transaction counts; title labels it in the log and
	 * csvname labels it in CSV.
	 */
	public class SimpleCounter {
		
		public final String csvname;
		public final String title;
		public final AtomicInteger count = new AtomicInteger();
		
		/**
		 * Log title and CSV name come from the same string; the CSV name has its spaces removed.
		 */
		SimpleCounter(String n) { 
			title = n; 
			csvname = n.replaceAll(" ", ""); 
		}
		/**
		 * Separate log title, so a counter can be decorated in the log while its CSV name stays
		 * plain.
		 */
		SimpleCounter(String n, String t) { 
			title = t; 
			csvname = n.replaceAll(" ", ""); 
		}
		public int get() { return count.get(); }
		public int addAndGet(int i) {
			return count.addAndGet(i);
		}
		public int incrementAndGet() {
			return count.incrementAndGet();
		}
		public void set(int i) {
			count.set(i);
		}
		/**
		 * One row with cat1 sys holding csvname, cat2 tot and the current value. Returns null when
		 * csvname is empty; the caller adds the result unchecked, so every instance in this class
		 * is built with a non-empty name.
		 */
		public CsvRow toCSVRows() {
			CsvRow c = null;
			if (StringUtils.isEmpty(csvname)) {
				return c;
			}

			c = CsvMetrics.createCount();
			c.setCat1(OseMetricCat1.sys, csvname);
			c.setCat2(OseMetricCat2.tot);
			c.setM1(OseMetric1.num, count.get());
			return c;
		}
		
		/**
		 * Formats as "title=value", e.g. "TranSaf=12".
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(title);
			sb.append("=");
			sb.append(count);
			return sb.toString();
		}
	}
	
  /**
   * Keyed counters sit behind AtomicReferences so reset() can replace them wholesale. A counter
   * fetched with get() before a reset stays the old object.
   */
  private final AtomicReference<IntegerCounter> errorCodeCounts = new AtomicReference<IntegerCounter>();
  private final AtomicReference<IntegerCounter> sqlCodeCounts = new AtomicReference<IntegerCounter>();
  private final AtomicReference<IntegerCounter> mqReasonCounts = new AtomicReference<IntegerCounter>();
  /**
   * One SegOpCounter per segment type (Vnn, Lnn, Znn), each tallying operations keyed by segment
   * index.
   */
  private final AtomicReference<SegOpCounter> vSegOps = new AtomicReference<SegOpCounter>();
  private final AtomicReference<SegOpCounter> lSegOps = new AtomicReference<SegOpCounter>();
  private final AtomicReference<SegOpCounter> zSegOps = new AtomicReference<SegOpCounter>();
  
  /**
   * Filled once per parsed transaction by updateCounts(parser, tm): the context's single
   * smhSqlErrorCode goes into the Api counter, and each entry of retriedSmhSqlErrorCodes goes into
   * the other.
   */
  private final AtomicReference<IntegerCounter> retriedApiSmhSqlErrorCodes = new AtomicReference<IntegerCounter>();
  private final AtomicReference<IntegerCounter> retriedSmhSqlErrorCodes = new AtomicReference<IntegerCounter>();
  

	
  // task related
  private final AtomicReference<TaskIdCounter> taskErrorCounts_total = new AtomicReference<TaskIdCounter>();
  /**
   * Filled by updateCounts(time, ErrorState) through set(), so each holds the latest positive
   * flushed value per task type, not a running sum.
   */
  private final AtomicReference<TaskIdCounter> taskRetryCounts_total = new AtomicReference<TaskIdCounter>();
  private final AtomicReference<TaskIdCounter> taskRecoverCounts_total = new AtomicReference<TaskIdCounter>();
  private final AtomicReference<TaskIdCounter> taskDroppedCounts_total = new AtomicReference<TaskIdCounter>();
  
  
	/**
	 * Input mode counters, raised once per parsed transaction from the context's sync, async or
	 * batch mode. Their sum is getTranCount() and the "Read=" figure in logCounts.
	 */
	final SimpleCounter numAsync = new SimpleCounter("InputSaf");
	final SimpleCounter numSync = new SimpleCounter("Input");
	final SimpleCounter numBatch = new SimpleCounter("InputBatch");
	
  /**
   * Exactly one of these three rises per transaction that has a parser and SMH, with Champ taking
   * precedence over Chall.
   */
  final SimpleCounter numModelChamp = new SimpleCounter("TranChamp");
  final SimpleCounter numModelChall = new SimpleCounter("TranChall");
  final SimpleCounter numNoModel = new SimpleCounter("TranNoModel");
	/**
	 * Counts transactions without a parser or SMH that were neither SAF nor async attempts. Its
	 * log title is padded with markers so it stands out.
	 */
	private final SimpleCounter numUnparsed = new SimpleCounter("TranNotParsed", "  ~~  ~~  ~~ TranNotParsed  ~~  ~~  ~~ ");
	private final SimpleCounter numRejected = new SimpleCounter("TranReject");
	
  /**
   * Queueing outcomes read from the context's flags. For parsed transactions the flags are
   * independent, so one transaction can raise several of these.
   */
  private final SimpleCounter numSaffed = new SimpleCounter("TranSaf");
  private final SimpleCounter numSaffedForAsync = new SimpleCounter("TranAsync");
  private final SimpleCounter numNotSaffed = new SimpleCounter("TranSafOF");
  private final SimpleCounter numNotSaffedNotRunning = new SimpleCounter("TranSafNR");
  private final SimpleCounter numNotSaffedForAsync = new SimpleCounter("TranAsyncOF");
  
	/**
	 * Transaction-level outcomes: each rises at most once per transaction, when any V00 or Z00
	 * segment was inserted (ITERATION0 or RESOLVEKEYS), written or deleted.
	 */
	private final SimpleCounter numTranWithInsert = new SimpleCounter("TranInsert");
	private final SimpleCounter numTranWithInsertK = new SimpleCounter("TranInsertK");
	private final SimpleCounter numTranWritten = new SimpleCounter("TranWrite");
	private final SimpleCounter numTranDeleted = new SimpleCounter("TranDelete");
	
	
	
	/**
	 * Optional per-field counting; null whenever tranFieldCounts was false at the last reset, so
	 * every user checks for null first.
	 */
	public final AtomicReference<TransactionFieldCounts> fieldCounts = new AtomicReference<TransactionFieldCounts>();
	/**
	 * Shared flag kept by reference and read at construction and at every reset(); flipping it
	 * takes effect at the next reset.
	 */
	public final AtomicBoolean tranFieldCounts;
	/**
	 * Delegates to the field counts, or returns 0 when field counting is off.
	 */
	public int countThisField(TransactionFieldCountParams tfcp) {
		int count = 0;
		TransactionFieldCounts tfc = fieldCounts.get();
		if (tfc != null) {
			count =  tfc.countThisField(tfcp);
		}
		return count;
	}
	
	
	/**
	 * Metric names this class lists for the console, in display order.
	 */
	public List<String> createConsoleCountNames()
	{
		List<String> names = new ArrayList<String>();
		names.add("oseTranSafCount");
	    names.add("oseTotTranWithWriteCount");
	    names.add("oseTotTranWithInsertCount");
	    names.add("oseTotStubInsertCount");
	    names.add("oseTotStubReadCount");
	    names.add("oseTotStubUpgradeCount");
	    names.add("oseTotSegReadCount");
	    names.add("oseTotSegUpdateCount");
	    names.add("oseTotSegUpgradeCount");
	    return names;
	}
	
	/**
	 * Snapshot of console metrics: SAF counts, transactions with writes, transactions with
	 * inserts, and Vnn segment operation totals. Segment values are IntegerCounter.total(), i.e.
	 * countVld increments plus merged totals, widened to Long. Requires reset() to have populated
	 * vSegOps.
	 */
	public Map<String,Object> createConsoleMetrics()
	{
		
		Map<String, Object> m = new ConcurrentHashMap<String,Object>();
		
	    m.put("oseTranSafCount", new Integer(numSaffed.get()));
	    m.put("oseTranSafCount", new Integer(numSaffedForAsync.get()));
	    
	    m.put("oseTotTranWithWriteCount", new Integer(numTranWritten.get()));
	    // Adds the two insert counters, e.g. 4 transactions with ITERATION0 inserts and 1 with
	    // RESOLVEKEYS inserts publish 5. A transaction with both kinds is counted in each.
	    m.put("oseTotTranWithInsertCount", new Integer(numTranWithInsert.get() + numTranWithInsertK.get()));
	    
	    m.put("oseTotStubInsertCount", new Long(vSegOps.get().seginsertCounts.get().total()));
	    m.put("oseTotSegDeleteCount", new Long(vSegOps.get().segdeleteCounts.get().total()));
	    
	    m.put("oseTotStubReadCount", new Long(vSegOps.get().segreadStubCounts.get().total()));
	    m.put("oseTotStubUpgradeCount", new Long(vSegOps.get().segupgradeStubCounts.get().total()));
	    m.put("oseTotSegReadCount", new Long(vSegOps.get().segreadCounts.get().total()));
	    m.put("oseTotSegUpdateCount", new Long(vSegOps.get().segupdateCounts.get().total()));
	    m.put("oseTotSegUpgradeCount", new Long(vSegOps.get().segupgradeCounts.get().total()));
	    
	    return m;
	}
	
	/**
	 * Uses the system-wide EnableTranCounts flag, so all default-built instances follow the same
	 * switch.
	 */
	public TransactionCounts() {
		this(SystemContext.EnableTranCounts);
	}
	/**
	 * Keeps tc itself rather than its value, so later changes are seen by reset(). The
	 * TransactionFieldCounts built here is replaced by the one reset() builds, and reset() is what
	 * fills every keyed-counter reference.
	 */
	public TransactionCounts(AtomicBoolean tc) {
		tranFieldCounts = tc;
	    if (tc.get()) {
	    	fieldCounts.set(new TransactionFieldCounts());
	    }
		reset();
	
	}
	
	/**
	 * Writes one info line per non-empty group and returns how many lines it wrote. The input, SAF
	 * and model lines appear only when some input counter is positive, and the per-mode breakdown
	 * appears only in verbose mode. Example: sync 3, async 1 and batch 0 log "Read=4" followed by
	 * the SAF, insert, write, delete and reject counters.
	 */
	public int logCounts(Logger l) {
		int count = 0;
		if (numUnparsed.get() > 0) { l.info(numUnparsed.toString()); count++; }
		if (numAsync.get() > 0 || numSync.get() > 0 || numBatch.get() > 0) {
			if (SystemContext.getUseVerboseReports()) { l.info(numSync.toString() + " " + numAsync.toString() + " " + numBatch.toString()); count++; }
			l.info("Read=" + (numSync.get() + numAsync.get() + numBatch.get()) + " " + numSaffed.toString() + " " + numSaffedForAsync.toString() + " " + numNotSaffed.toString() + " " + numNotSaffedNotRunning.toString() + " " + numNotSaffedForAsync.toString() + " " + numTranWithInsert.toString() + " " + numTranWithInsertK.toString() + " " + numTranWritten.toString() + " " + numTranDeleted.toString() + " " + numRejected.toString()); count++;
			l.info(numModelChamp.toString() + " " + numModelChall.toString() + " " + numNoModel.toString()); count++;
		}

		// Each segment type adds the number of lines it logged itself.
		count += vSegOps.get().logCounts(l);
		count += zSegOps.get().logCounts(l);
		count += lSegOps.get().logCounts(l);
		
	    if (retriedApiSmhSqlErrorCodes.get().size() > 0) { l.info(retriedApiSmhSqlErrorCodes.toString()); count++; }
	    if (retriedSmhSqlErrorCodes.get().size() > 0) { l.info(retriedSmhSqlErrorCodes.toString()); count++; }
	    
	    // Code counters are logged only when they hold at least one key.
	    if (sqlCodeCounts.get().size() > 0) { l.info(sqlCodeCounts.get().toString()); count++; }
	    if (mqReasonCounts.get().size() > 0) { l.info(mqReasonCounts.get().toString()); count++; }
	    if (errorCodeCounts.get().size() > 0) { l.info(errorCodeCounts.get().toString()); count++; }
	    
		if (taskErrorCounts_total.get().size() > 0) { l.info(taskErrorCounts_total.get().toString()); count++; }
		if (taskRetryCounts_total.get().size() > 0) { l.info(taskRetryCounts_total.get().toString()); count++; }
		if (taskRecoverCounts_total.get().size() > 0) { l.info(taskRecoverCounts_total.get().toString()); count++; }
		if (taskDroppedCounts_total.get().size() > 0) { l.info(taskDroppedCounts_total.get().toString()); count++; }
		
		// Field counts are logged, and add their own line count, only when enabled.
		TransactionFieldCounts f = fieldCounts.get();
		if (f != null) {
			count += f.logCounts(l);
		}
		
		return count;
	}
	
	/**
	 * Replaces every keyed counter with a new empty one and zeros every SimpleCounter. Field
	 * counts are rebuilt or dropped according to the flag's current value. The names given here
	 * become each counter's csvname in CSV output.
	 */
	public void reset() {
		errorCodeCounts.set(new IntegerCounter("OSE"));
		sqlCodeCounts.set(new IntegerCounter("SQL"));
		mqReasonCounts.set(new IntegerCounter("MQ"));
		vSegOps.set(new SegOpCounter(OseSegType.Vnn));
		zSegOps.set(new SegOpCounter(OseSegType.Znn));
		lSegOps.set(new SegOpCounter(OseSegType.Lnn));
		retriedSmhSqlErrorCodes.set(new IntegerCounter("SQLRetry"));
		retriedApiSmhSqlErrorCodes.set(new IntegerCounter("ApiSQLRetry"));
		taskErrorCounts_total.set(new TaskIdCounter("TaskError"));
		taskRetryCounts_total.set(new TaskIdCounter("TaskRetry"));
		taskRecoverCounts_total.set(new TaskIdCounter("TaskRecover"));
		taskDroppedCounts_total.set(new TaskIdCounter("TaskDrop"));
		
		// SimpleCounters are final fields, so they are zeroed in place rather than replaced.
		numAsync.set(0); 
		numSync.set(0); 
		numBatch.set(0); 
		
		numModelChamp.set(0); 
		numModelChall.set(0); 
		numNoModel.set(0); 
		numUnparsed.set(0);
		numRejected.set(0);
		numSaffed.set(0);
	    numSaffedForAsync.set(0);
	    numNotSaffed.set(0);
	    numNotSaffedNotRunning.set(0);
	    numNotSaffedForAsync.set(0);
		
		
		numTranWithInsert.set(0);
		numTranWithInsertK.set(0);
		numTranDeleted.set(0);
		numTranWritten.set(0);
		
		if (tranFieldCounts.get())
			fieldCounts.set(new TransactionFieldCounts());
		else fieldCounts.set(null);
		
		
	}
	
	/**
	 * Export order: field counts when enabled, then OSE, SQL and MQ code rows, then V, L and Z
	 * segment rows, task rows, and one row per SimpleCounter. An empty code counter still
	 * contributes its total row; empty task and segment counters contribute nothing.
	 */
	public List<CsvRow> toCSVRows() {
		List<CsvRow> arr = new ArrayList<CsvRow>();
		TransactionFieldCounts tfc = fieldCounts.get();
		
		if (tfc != null) {
			arr.addAll(tfc.toCSVRows());
		}
		
		
		// Code rows carry cat1 code holding the counter name and cat2 cval holding the code value.
		arr.addAll(errorCodeCounts.get().toCSVRows(OseMetricCat1.code, OseMetricCat2.cval));
		arr.addAll(sqlCodeCounts.get().toCSVRows(OseMetricCat1.code, OseMetricCat2.cval));
		arr.addAll(mqReasonCounts.get().toCSVRows(OseMetricCat1.code, OseMetricCat2.cval));
		
		arr.addAll(vSegOps.get().toCSVRows());
		arr.addAll(lSegOps.get().toCSVRows());
		arr.addAll(zSegOps.get().toCSVRows());
		
		arr.addAll(taskErrorCounts_total.get().toCSVRows());
		arr.addAll(taskRetryCounts_total.get().toCSVRows());
		arr.addAll(taskRecoverCounts_total.get().toCSVRows());
		arr.addAll(taskDroppedCounts_total.get().toCSVRows());
		
		
		// SimpleCounter rows are always emitted, zero or not.
		arr.add(numAsync.toCSVRows());
		arr.add(numSync.toCSVRows());
		arr.add(numBatch.toCSVRows());
		arr.add(numModelChamp.toCSVRows());
		arr.add(numModelChall.toCSVRows());
		arr.add(numNoModel.toCSVRows());
		arr.add(numUnparsed.toCSVRows());
		arr.add(numRejected.toCSVRows());
		arr.add(numSaffed.toCSVRows());
		arr.add(numSaffedForAsync.toCSVRows());
		arr.add(numNotSaffed.toCSVRows());
		arr.add(numNotSaffedNotRunning.toCSVRows());
		arr.add(numNotSaffedForAsync.toCSVRows());
		arr.add(numTranWithInsert.toCSVRows());
		arr.add(numTranWithInsertK.toCSVRows());
		arr.add(numTranDeleted.toCSVRows());
		arr.add(numTranWritten.toCSVRows());
		
		return arr;
	}
	
	
	
	/**
	 * A null message is ignored; otherwise the message's parser and transaction context are passed
	 * to the main update.
	 */
	public void updateCounts(ProcessorMessage pm) {
		if (pm == null) return;
		
		updateCounts(pm.getParser(), pm.getTranContext());
	
	}
	/**
	 * For each task state, takes getAndClearFlushed(time) from its error, drop, retry and recover
	 * histories and stores each positive result by task type with set(). Any earlier value is
	 * replaced: flushes of 5 then 3 retries for type 2 leave TaskRetry at 3. A flush of 0 leaves
	 * the previous value in place.
	 */
	public void updateCounts(long time, ErrorState s) {
		if (s == null) return;
		
		// Null histories in a state are skipped, so a task may report only some categories.
		for (TaskErrorState ts : s.statemap.values()) {
			int type = ts.getType();
			int total = 0;
			
			if (ts.error != null) {
				total = ts.error.getAndClearFlushed(time);
				if (total > 0) {
					taskErrorCounts_total.get().set(type, total);
				}
			}

			if (ts.drop != null) {
				total = ts.drop.getAndClearFlushed(time);
				if (total > 0) {
					taskDroppedCounts_total.get().set(type, total);
				}
			}
			
			if (ts.retry != null) {
				total = ts.retry.getAndClearFlushed(time);
				if (total > 0) {
					taskRetryCounts_total.get().set(type, total);
				}
			}
			
			if (ts.recover != null) {
				total = ts.recover.getAndClearFlushed(time);
				if (total > 0) {
					taskRecoverCounts_total.get().set(type, total);
				}
			}
		}
	}
	
	/**
	 * Takes getAndClearFlushed(time) from each OSE, SQL and MQ code history and adds positive
	 * amounts to the matching counter by id, so values accumulate across calls. For example, code
	 * 30 flushing 2 then 4 ends at 6. Any collection may be null. These adds go through
	 * count(int,int), which leaves total() as it was.
	 */
	public void updateCounts(long time, Collection<OseErrorCodeHistory> ose, Collection<IntegerErrorCodeHistory> sql, Collection<IntegerErrorCodeHistory> mq) {
		int total = 0;
		
		if (ose != null) {
			for (OseErrorCodeHistory s : ose) {
				total = s.getAndClearFlushed(time);
				if (total > 0) {
					errorCodeCounts.get().count(s.getId(),total);
				}
			}
		}
		
		total = 0;
		if (sql != null) {
			for (IntegerErrorCodeHistory s : sql) {
				total = s.getAndClearFlushed(time);
				if (total > 0) {
					sqlCodeCounts.get().count(s.getId(),total);
				}
			}
		}
		total = 0;
		if (mq != null) {
			for (IntegerErrorCodeHistory s : mq) {
				total = s.getAndClearFlushed(time);
				if (total > 0) {
					mqReasonCounts.get().count(s.getId(),total);
				}
			}
		}
	}
	
	
	
	/**
	 * Adds every counter of more into this one; a null argument is ignored. Keyed counters merge
	 * per key and SimpleCounters add their values. Field counts merge only when both sides have
	 * them, so if only more has field counts, its field data is not carried over. Both instances
	 * must have been reset-initialized.
	 */
	public void merge(TransactionCounts more) {
		if (more == null) return;
		errorCodeCounts.get().merge(more.errorCodeCounts.get());
		sqlCodeCounts.get().merge(more.sqlCodeCounts.get());
		mqReasonCounts.get().merge(more.mqReasonCounts.get());
		
		vSegOps.get().merge(more.vSegOps.get());
		this.lSegOps.get().merge(more.lSegOps.get());
		this.zSegOps.get().merge(more.zSegOps.get());

		retriedSmhSqlErrorCodes.get().merge(more.retriedSmhSqlErrorCodes.get());
		retriedApiSmhSqlErrorCodes.get().merge(more.retriedApiSmhSqlErrorCodes.get());
		
		taskErrorCounts_total.get().merge(more.taskErrorCounts_total.get());
		taskRetryCounts_total.get().merge(more.taskRetryCounts_total.get());
		taskRecoverCounts_total.get().merge(more.taskRecoverCounts_total.get());
		taskDroppedCounts_total.get().merge(more.taskDroppedCounts_total.get());
		
		numAsync.addAndGet(more.numAsync.get());
		numSync.addAndGet(more.numSync.get());
		numBatch.addAndGet(more.numBatch.get());
		numModelChamp.addAndGet(more.numModelChamp.get());
		numModelChall.addAndGet(more.numModelChall.get());
		numNoModel.addAndGet(more.numNoModel.get());
		numUnparsed.addAndGet(more.numUnparsed.get());
		numRejected.addAndGet(more.numRejected.get());
		
		numSaffed.addAndGet(more.numSaffed.get());
		numSaffedForAsync.addAndGet(more.numSaffedForAsync.get());
		numNotSaffed.addAndGet(more.numNotSaffed.get());
		numNotSaffedNotRunning.addAndGet(more.numNotSaffedNotRunning.get());
		numNotSaffedForAsync.addAndGet(more.numNotSaffedForAsync.get());
		
		numTranWithInsert.addAndGet(more.numTranWithInsert.get());
		numTranWithInsertK.addAndGet(more.numTranWithInsertK.get());
		numTranDeleted.addAndGet(more.numTranDeleted.get());
		numTranWritten.addAndGet(more.numTranWritten.get());
		TransactionFieldCounts f = fieldCounts.get();
		TransactionFieldCounts m1 = more.fieldCounts.get();
		if (f != null && m1 != null) {
			f.merge(m1);
		}
		
	}
	/**
	 * Main per-transaction update. Without a parser or SMH, the transaction counts only as SAF,
	 * async or unparsed. Otherwise it counts the model branch and returns early if tm is null. It
	 * then counts input mode and queueing flags, tallies segment outcomes into tm, and derives
	 * transaction-level outcomes. Finally it counts segment operations, SQL retry codes and field
	 * counts.
	 */
	public void updateCounts(TransactionParser parser, TransactionContext tm) {
				
		
		if (parser == null || parser.getSMH() == null) {
			
			// Exactly one counter rises here, tested in order: SAF attempt, then async attempt,
			// else unparsed.
			if (tm.attemptedInputSaf.get()) {
				numSaffed.incrementAndGet();
			}
			else {
			  if (tm.attemptedAsync.get()) {
				  numSaffedForAsync.incrementAndGet();
			  }
			  else 	
			  	numUnparsed.incrementAndGet();
			}
		}
		else {
			// Champ wins over Chall; a parser with neither flag counts as NoModel.
			if (parser.isUseChamp.get()) {
				numModelChamp.incrementAndGet();
			}
			else if (parser.isUseChall.get()) {
				numModelChall.incrementAndGet();
			}
			else 
				numNoModel.incrementAndGet();
			
			// The model branch is counted before this check, so a null context still records the
			// model but nothing else.
			if (tm == null) return;
			
			// Sync, async and batch are exclusive and tested in that order; a context that is none
			// of them raises none.
			if (tm.isSync()) {
				numSync.incrementAndGet();
			} 
			else {
				if (tm.isAsync()) {
					numAsync.incrementAndGet();
				}
				else if (tm.isBatch()) {
					numBatch.incrementAndGet();
				}
			}
			// These flags are tested independently, e.g. a rejected transaction whose SAF queue
			// overflowed raises both TranReject and TranSafOF.
			if (tm.isRejected()) {
				numRejected.incrementAndGet();
			}
			if (tm.attemptedInputSaf.get()) {
				numSaffed.incrementAndGet();
			}
			if (tm.attemptedAsync.get()) {
				numSaffedForAsync.incrementAndGet();
			}
			if (tm.notSaffedDueToQueueOverflow.get()) {
				numNotSaffed.incrementAndGet();
			}
			if (tm.notSaffedDueToQueueNotRunning.get()) {
				numNotSaffedNotRunning.incrementAndGet();
			}
			if (tm.notAsyncDueToQueueOverflow.get()) {
				numNotSaffedForAsync.incrementAndGet();
			}

	
			// Walks the parsed segments and tallies V00 and Z00 outcomes into the context's
			// per-transaction counters. Other segment kinds, and segments without a variable
			// parser, are skipped.
			Iterator<SegmentParser> segIter = parser.getSegmentIterator();
			
			
			while (segIter.hasNext()) {
				SegmentParser p = segIter.next();
				if (!p.isV00Segment() && !p.isZ00Segment()) {
					continue;
				}
				VariableSegmentParser sp = p.getVariableSegmentParser();
				if (sp == null) {
										
					continue;
				}
				
	  
				// A single segment can be updated, inserted in both iterations and deleted, and
				// each flag adds to its own counter.
				if (p.isV00Segment()) {
					if (sp.isUpdated()) {
						tm.numVSegsWritten.incrementAndGet();
					}
					if (sp.isInserted(OseIteration.ITERATION0)) {
						tm.numVSegsInserted.incrementAndGet();
					}
					if (sp.isInserted(OseIteration.RESOLVEKEYS)) {
						tm.numVSegsInsertedK.incrementAndGet();
					}
					
					if (sp.isDeleted()) {
						tm.numVSegsDeleted.incrementAndGet();
					}
				}
				else {
					if (sp.isUpdated()) {
						tm.numZSegsWritten.incrementAndGet();
					}
					if (sp.isInserted(OseIteration.ITERATION0)) {
						tm.numZSegsInserted.incrementAndGet();
					}
					if (sp.isInserted(OseIteration.RESOLVEKEYS)) {
						tm.numZSegsInsertedK.incrementAndGet();
					}
					
					if (sp.isDeleted()) {
						tm.numZSegsDeleted.incrementAndGet();
					}
				}
		
			}

			
			// Each transaction-level counter rises once however many segments qualified: three
			// written V00 segments and one Z00 still add 1 to TranWrite. The context counters read
			// here keep any values they held before this call.
			if (tm.numVSegsWritten.get() > 0 || tm.numZSegsWritten.get() > 0) {
				numTranWritten.incrementAndGet();
			}
			if (tm.numVSegsInserted.get() > 0 || tm.numZSegsInserted.get() > 0) {
				numTranWithInsert.incrementAndGet();
			}
			if (tm.numVSegsInsertedK.get() > 0 || tm.numZSegsInsertedK.get() > 0) {
				numTranWithInsertK.incrementAndGet();
			}
			if (tm.numVSegsDeleted.get() > 0 || tm.numZSegsDeleted.get() > 0) {
				numTranDeleted.incrementAndGet();
			}
		
			// Segment operation tallies by index, separate from the per-transaction ones above,
			// and also covering L00 segments.
			updateMehCounts(parser);
			
			// A null code means none was recorded; otherwise it is counted once under ApiSQLRetry.
			if (tm.smhSqlErrorCode != null) {
				retriedApiSmhSqlErrorCodes.get().count(tm.smhSqlErrorCode);
			}
			
			// Each listed code counts once, duplicates included; the list is expected to be
			// non-null.
			for (Integer s : tm.retriedSmhSqlErrorCodes) {
				retriedSmhSqlErrorCodes.get().count(s);
			}
			
			TransactionFieldCounts f = fieldCounts.get();
			if (f != null) {
				f.updateCounts(parser, tm);
			}
		}
	}
	/**
	 * This and the two lookups below return false when field counting is off, so a disabled
	 * instance never reports a new value.
	 */
	public boolean isNewFieldValue(String fld, String s) {
		TransactionFieldCounts f = fieldCounts.get();
		if (f == null) {
			return false;
		}
		return f.isNewValue(fld,s);
	}
	public boolean isNewCard(String s) {
		TransactionFieldCounts f = fieldCounts.get();
		if (f == null) {
			return false;
		}
		return f.isNewCard(s);
	}
	public boolean isNewAcct(String s) {
		TransactionFieldCounts f = fieldCounts.get();
		if (f == null) {
			return false;
		}
		return f.isNewAcct(s);
	}
	
	
	/**
	 * Logs through LogHelper with this class's logger; no counter changes.
	 */
	public void logError(String moreInfo, OseCodedException e) {
		LogHelper.logMessage(llog, moreInfo, e);
	}

	/**
	 * Parsed transactions by input mode. Unparsed transactions, and those whose context was null,
	 * are not included.
	 */
	public int getTranCount() {
		return numSync.get() + numAsync.get() + numBatch.get();
		
	}
	/**
	 * Light path: updates field counts for the parser and message number, then counts the
	 * transaction as sync input. No model, SAF or segment counters change, and a null parser is
	 * ignored.
	 */
	public void updateCounts(TransactionParser tp, long msgNum) {
		
		if (tp == null) return;
		TransactionFieldCounts f = fieldCounts.get();
		if (f != null) {
			f.updateCounts(tp, msgNum);
		}
	
		numSync.incrementAndGet();

	}
	
	/**
	 * Sends each non-stub versioned segment to the SegOpCounter of its kind, checking V00, Z00 and
	 * L00 in that order. Versioned segments of any other kind are skipped.
	 */
	void updateMehCounts(TransactionParser tp) {
		if (tp == null) return;
	
		Iterator<SegmentParser> segIter = tp.getSegmentIterator();
		
		while (segIter.hasNext()) {
			SegmentParser sp = segIter.next();
			if (!sp.isVersionedSegment()) continue;
			if (sp.isStub()) continue;
			
			if (sp.isV00Segment()) {
				vSegOps.get().updateMehCounts(sp.getVariableSegmentParser());
			}
			else if (sp.isZ00Segment()) {
				zSegOps.get().updateMehCounts(sp.getVariableSegmentParser());
			}
			else if (sp.isL00Segment()) {
				lSegOps.get().updateMehCounts(sp.getVariableSegmentParser());
			}
		}
	}
	
	/**
	 * Per segment type, one IntegerCounter per operation, keyed by segment index. Counter names
	 * are the type's text plus the operation, with a K suffix for the RESOLVEKEYS iteration and
	 * none for ITERATION0.
	 */
	public class SegOpCounter {
		final AtomicReference<IntegerCounter> segreadCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segreadStubCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segselCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segselStubCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> seginsertCounts = new AtomicReference<IntegerCounter>();
		
		final AtomicReference<IntegerCounter> segreadCountsK = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segreadStubCountsK = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segselCountsK = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segselStubCountsK = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> seginsertCountsK = new AtomicReference<IntegerCounter>();
		
		final AtomicReference<IntegerCounter> segdeleteCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segupgradeStubCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segupgradeCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segupdateCounts = new AtomicReference<IntegerCounter>();
		
		final AtomicReference<IntegerCounter> segdropCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segmissingCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segmissingCountsK = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segfoundCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segfoundCountsK = new AtomicReference<IntegerCounter>();
		
		final AtomicReference<IntegerCounter> segnokeynameCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segnokeynameCountsK = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segnokeyvalCounts = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segnokeyvalCountsK = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segdatatrunc = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segtrunc = new AtomicReference<IntegerCounter>();
		final AtomicReference<IntegerCounter> segexpan = new AtomicReference<IntegerCounter>();
		
		
		
		/**
		 * Segment type whose toString() prefixes every counter name.
		 */
		final OseSegType type;
		
		/**
		 * Builds every counter at once, so no reference is null afterwards. For example, type text
		 * T gives names such as TSegRead and TSegReadK.
		 */
		public SegOpCounter(OseSegType t) {
			type = t;
			String name = type.toString();
			segdatatrunc.set(new IntegerCounter(name + "Segdatatrunc"));
			segtrunc.set(new IntegerCounter(name + "Segtrunc"));
			segexpan.set(new IntegerCounter(name + "Segexpan"));
			segreadCounts.set(new IntegerCounter(name + "SegRead"));
			segreadStubCounts.set(new IntegerCounter(name + "SegReadStb"));
			segselCounts.set(new IntegerCounter(name + "SegSelect"));
			segselStubCounts.set(new IntegerCounter(name + "SegSelectStb"));
			seginsertCounts.set(new IntegerCounter(name + "SegInsert"));
			
			segreadCountsK.set(new IntegerCounter(name + "SegRead" + "K"));
			segreadStubCountsK.set(new IntegerCounter(name + "SegReadStb" + "K"));
			segselCountsK.set(new IntegerCounter(name + "SegSelect" + "K"));
			segselStubCountsK.set(new IntegerCounter(name + "SegSelectStb" + "K"));
			seginsertCountsK.set(new IntegerCounter(name + "SegInsert" + "K"));
			
			segdeleteCounts.set(new IntegerCounter(name + "SegDelete"));
			segupgradeStubCounts.set(new IntegerCounter(name + "SegUpgStb"));
			segupgradeCounts.set(new IntegerCounter(name + "SegUpg"));
			segupdateCounts.set(new IntegerCounter(name + "SegUpd"));
			segdropCounts.set(new IntegerCounter(name + "SegDrop"));
			segmissingCounts.set(new IntegerCounter(name + "SegNotFound"));
			segmissingCountsK.set(new IntegerCounter(name + "SegNotFound" + "K"));
			segfoundCounts.set(new IntegerCounter(name + "SegFound"));
			segfoundCountsK.set(new IntegerCounter(name + "SegFound" + "K"));
			
			segnokeynameCounts.set(new IntegerCounter(name + "SegNoKeyName"));
			segnokeynameCountsK.set(new IntegerCounter(name + "SegNoKeyName" + "K"));
			segnokeyvalCounts.set(new IntegerCounter(name + "SegNoKeyVal"));
			segnokeyvalCountsK.set(new IntegerCounter(name + "SegNoKeyVal" + "K"));
		}
		
		/**
		 * Merges each operation counter pairwise. This locks the receiving SegOpCounter, and each
		 * IntegerCounter merge also locks its own receiver.
		 */
		public synchronized void merge(SegOpCounter more) {
			segdatatrunc.get().merge(more.segdatatrunc.get());
			segtrunc.get().merge(more.segtrunc.get());
			segexpan.get().merge(more.segexpan.get());
			segreadCounts.get().merge(more.segreadCounts.get());
			segreadStubCounts.get().merge(more.segreadStubCounts.get());
			seginsertCounts.get().merge(more.seginsertCounts.get());
			segselCounts.get().merge(more.segselCounts.get());
			segselStubCounts.get().merge(more.segselStubCounts.get());
			
			segreadCountsK.get().merge(more.segreadCountsK.get());
			segreadStubCountsK.get().merge(more.segreadStubCountsK.get());
			seginsertCountsK.get().merge(more.seginsertCountsK.get());
			segselCountsK.get().merge(more.segselCountsK.get());
			segselStubCountsK.get().merge(more.segselStubCountsK.get());
			
			segdeleteCounts.get().merge(more.segdeleteCounts.get());
			segupgradeStubCounts.get().merge(more.segupgradeStubCounts.get());
			segupgradeCounts.get().merge(more.segupgradeCounts.get());
			segupdateCounts.get().merge(more.segupdateCounts.get());
			segdropCounts.get().merge(more.segdropCounts.get());
			
			segnokeynameCounts.get().merge(more.segnokeynameCounts.get());
			segnokeynameCountsK.get().merge(more.segnokeynameCountsK.get());
			segnokeyvalCounts.get().merge(more.segnokeyvalCounts.get());
			segnokeyvalCountsK.get().merge(more.segnokeyvalCountsK.get());
			segmissingCounts.get().merge(more.segmissingCounts.get());
			segmissingCountsK.get().merge(more.segmissingCountsK.get());
			segfoundCounts.get().merge(more.segfoundCounts.get());
			segfoundCountsK.get().merge(more.segfoundCountsK.get());
		}
		
		/**
		 * Logs one line per non-empty operation counter and returns the number written. ITERATION0
		 * counters come before the K counters, followed by upgrade, update, delete and drop.
		 */
		public int logCounts(Logger l) {
			int count = 0;
			
			if (segreadCounts.get().size() > 0) { l.info(segreadCounts.toString()); count++; }
			if (segreadStubCounts.get().size() > 0) { l.info(segreadStubCounts.toString()); count++; }
			
			if (segdatatrunc.get().size() > 0) { l.info(segdatatrunc.toString()); count++; }
			if (segtrunc.get().size() > 0) { l.info(segtrunc.toString()); count++; }
			if (segexpan.get().size() > 0) { l.info(segexpan.toString()); count++; }
			if (seginsertCounts.get().size() > 0) { l.info(seginsertCounts.toString()); count++; }
			if (segselCounts.get().size() > 0) { l.info(segselCounts.toString()); count++; }
			if (segselStubCounts.get().size() > 0) { l.info(segselStubCounts.toString()); count++; }

			if (segnokeynameCounts.get().size() > 0) { l.info(segnokeynameCounts.toString()); count++; }
			if (segnokeyvalCounts.get().size() > 0) { l.info(segnokeyvalCounts.toString()); count++; }
			if (segmissingCounts.get().size() > 0) { l.info(segmissingCounts.toString()); count++; }
			if (segfoundCounts.get().size() > 0) { l.info(segfoundCounts.toString()); count++; }
			
			
			if (segreadCountsK.get().size() > 0) { l.info(segreadCountsK.toString()); count++; }
			if (segreadStubCountsK.get().size() > 0) { l.info(segreadStubCountsK.toString()); count++; }
			if (seginsertCountsK.get().size() > 0) { l.info(seginsertCountsK.toString()); count++; }
			if (segselCountsK.get().size() > 0) { l.info(segselCountsK.toString()); count++; }
			if (segselStubCountsK.get().size() > 0) { l.info(segselStubCountsK.toString()); count++; }
			
			if (segnokeynameCountsK.get().size() > 0) { l.info(segnokeynameCountsK.toString()); count++; }
			if (segnokeyvalCountsK.get().size() > 0) { l.info(segnokeyvalCountsK.toString()); count++; }
			if (segmissingCountsK.get().size() > 0) { l.info(segmissingCountsK.toString()); count++; }
			if (segfoundCountsK.get().size() > 0) { l.info(segfoundCountsK.toString()); count++; }
			
			int gtzero = 0;
			if (segupgradeStubCounts.get().size() > 0) { l.info(segupgradeStubCounts.toString()); count++; gtzero++; }
			if (segupgradeCounts.get().size() > 0) { l.info(segupgradeCounts.toString()); count++; gtzero++; }
			if (segupdateCounts.get().size() > 0) { l.info(segupdateCounts.toString()); count++; gtzero++; }
			if (segdeleteCounts.get().size() > 0) { l.info(segdeleteCounts.toString()); count++;  }
			if (segdropCounts.get().size() > 0) { l.info(segdropCounts.toString()); count++;  }
			
			return count;
		}
		
		/**
		 * Only non-empty counters export. Each goes through IntegerCounter.toCSVRows with cat1
		 * opname and cat2 opval, giving one row per segment index plus a total row. Example:
		 * SegRead with {2:5} gives (SegRead name, 2, 5) and (SegRead name, tot, 5).
		 */
		public List<CsvRow> toCSVRows() {
			List<CsvRow> arr = new ArrayList<CsvRow>();
			
			if (segreadCounts.get().size() > 0) { arr.addAll(segreadCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segreadStubCounts.get().size() > 0) { arr.addAll(segreadStubCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (seginsertCounts.get().size() > 0) { arr.addAll(seginsertCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			
			if (segselCounts.get().size() > 0) { arr.addAll(segselCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segselStubCounts.get().size() > 0) { arr.addAll(segselStubCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segnokeynameCounts.get().size() > 0) { arr.addAll(segnokeynameCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segnokeyvalCounts.get().size() > 0) { arr.addAll(segnokeyvalCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segmissingCounts.get().size() > 0) { arr.addAll(segmissingCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segfoundCounts.get().size() > 0) { arr.addAll(segfoundCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			
			if (segreadCountsK.get().size() > 0) { arr.addAll(segreadCountsK.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segreadStubCountsK.get().size() > 0) { arr.addAll(segreadStubCountsK.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (seginsertCountsK.get().size() > 0) { arr.addAll(seginsertCountsK.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segselCountsK.get().size() > 0) { arr.addAll(segselCountsK.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segselStubCountsK.get().size() > 0) { arr.addAll(segselStubCountsK.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segnokeynameCountsK.get().size() > 0) { arr.addAll(segnokeynameCountsK.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segnokeyvalCountsK.get().size() > 0) { arr.addAll(segnokeyvalCountsK.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segmissingCountsK.get().size() > 0) { arr.addAll(segmissingCountsK.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segfoundCountsK.get().size() > 0) { arr.addAll(segfoundCountsK.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			
			
			if (segupgradeStubCounts.get().size() > 0) { arr.addAll(segupgradeStubCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segupgradeCounts.get().size() > 0) { arr.addAll(segupgradeCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segupdateCounts.get().size() > 0) { arr.addAll(segupdateCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segdeleteCounts.get().size() > 0) { arr.addAll(segdeleteCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segdropCounts.get().size() > 0) { arr.addAll(segdropCounts.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segtrunc.get().size() > 0) {  arr.addAll(segtrunc.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segdatatrunc.get().size() > 0) { arr.addAll(segdatatrunc.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			if (segexpan.get().size() > 0) {  arr.addAll(segexpan.get().toCSVRows(OseMetricCat1.opname, OseMetricCat2.opval)); }
			
			
		
			 return arr;
		}
		
		/**
		 * Tallies one segment's outcome under its index. Within each iteration, read, stub read
		 * and insert are exclusive in that order, as are select and stub select. Key, truncation,
		 * expansion, missing and found flags count independently. Last comes a single final
		 * outcome: delete, else update, else drop.
		 */
		public void updateMehCounts(VariableSegmentParser sp) {
			int segIdx = sp.getSegIdx();
			
			Integer idx = new Integer(segIdx);
			
			
				if (sp.isRead(OseIteration.ITERATION0)) { segreadCounts.get().countVld(idx); }
				else if (sp.isReadStub(OseIteration.ITERATION0)) { segreadStubCounts.get().countVld(idx); }
				else if (sp.isInserted(OseIteration.ITERATION0)) { seginsertCounts.get().countVld(idx); }
			
				// Same precedence for the RESOLVEKEYS iteration, into the K counters.
				if (sp.isRead(OseIteration.RESOLVEKEYS)) { segreadCountsK.get().countVld(idx); }
				else if (sp.isReadStub(OseIteration.RESOLVEKEYS)) { segreadStubCountsK.get().countVld(idx); }
				else if (sp.isInserted(OseIteration.RESOLVEKEYS)) { seginsertCountsK.get().countVld(idx); }
		
			
				if (sp.isSelected(OseIteration.ITERATION0)) { segselCounts.get().countVld(idx); }
				else if (sp.isSelectedStub(OseIteration.ITERATION0)) { segselStubCounts.get().countVld(idx); }
		
				if (sp.isSelected(OseIteration.RESOLVEKEYS)) { segselCountsK.get().countVld(idx); }
				else if (sp.isSelectedStub(OseIteration.RESOLVEKEYS)) { segselStubCountsK.get().countVld(idx); }
		
				// These flags can all hold at once, and each adds to its own counter.
				if (sp.isNoKeyName(OseIteration.ITERATION0)) { segnokeynameCounts.get().countVld(idx); }
				if (sp.isSegExpanded()) { segexpan.get().countVld(idx); }
				if (sp.isSegTruncated()) { segtrunc.get().countVld(idx); }
				if (sp.isDataTruncated()) { segdatatrunc.get().countVld(idx); }
					
				if (sp.isNoKeyName(OseIteration.RESOLVEKEYS)) { segnokeynameCountsK.get().countVld(idx); }
				if (sp.isNoKeyVal(OseIteration.ITERATION0)) { segnokeyvalCounts.get().countVld(idx); }
				if (sp.isNoKeyVal(OseIteration.RESOLVEKEYS)) { segnokeyvalCountsK.get().countVld(idx); }
				if (sp.isMissing(OseIteration.ITERATION0)) { segmissingCounts.get().countVld(idx); }
				if (sp.isMissing(OseIteration.RESOLVEKEYS)) { segmissingCountsK.get().countVld(idx); }
				if (sp.isFound(OseIteration.ITERATION0)) { segfoundCounts.get().countVld(idx); }
				if (sp.isFound(OseIteration.RESOLVEKEYS)) { segfoundCountsK.get().countVld(idx); }
				
				// Delete wins. An updated segment counts as an upgrade when its sig version
				// changed, split by whether it was read in either iteration; otherwise it counts
				// as a plain update. Example: index 4, updated with a changed sig version and read
				// only in RESOLVEKEYS, adds 1 to SegUpg at key 4.
				if (sp.isDeleted()) { segdeleteCounts.get().countVld(idx); }
				else if (sp.isUpdated()) {
					if (sp.isSigVersionChanged()) {
						if (sp.isRead(OseIteration.ITERATION0) || sp.isRead(OseIteration.RESOLVEKEYS)) {
							segupgradeCounts.get().countVld(idx);
						}
						else {
							segupgradeStubCounts.get().countVld(idx);
						}
					}
					else {
						segupdateCounts.get().countVld(idx);
					}
				}
				else {
					// A segment that was neither deleted nor updated counts as dropped if it was
					// read, stub-read or inserted in either iteration. L00 segments are never
					// counted as dropped.
					if (!sp.isL00Segment()) {
						if (sp.isRead(OseIteration.ITERATION0) || sp.isReadStub(OseIteration.ITERATION0) || sp.isInserted(OseIteration.ITERATION0) || sp.isRead(OseIteration.RESOLVEKEYS) ||
							sp.isReadStub(OseIteration.RESOLVEKEYS) || sp.isInserted(OseIteration.RESOLVEKEYS) ) {
							segdropCounts.get().countVld(idx);
						}
					}
				}
			
		}
	}

	/**
	 * Returns a new empty map on each call; this class supplies no console resource entries.
	 */
	@Override
	public Map<String, String> getConsoleResourceEntries() {
		Map<String, String> msgs = new HashMap<String,String>();
		
		return msgs;
	}

}

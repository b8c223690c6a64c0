package com.ralnoro.finserv.creditfraud.ose.process;

import static com.ralnoro.finserv.creditfraud.ose.SystemContext.MergeAccumForMetrics;
import static com.ralnoro.finserv.creditfraud.ose.process.ProcessorMeasBucketed.mapTaskId;

import com.ralnoro.finserv.creditfraud.ose.BoundedHistory;
import com.ralnoro.finserv.creditfraud.ose.ConsoleInterface;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TPS;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.process.CsvMetrics.CsvInterval;
import com.ralnoro.finserv.creditfraud.ose.process.CsvMetrics.CsvRow;
import com.ralnoro.finserv.creditfraud.ose.process.CsvMetrics.OseMetricCat1;
import com.ralnoro.finserv.creditfraud.ose.process.CsvMetrics.OseMetricIntervalType;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorMeasBucketed.ProcessorMeasBucketTypes;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class ProcessorMeasContext implements CsvConstants {

	/**
	 * Wraps one closed interval's bucket for the history list; finish and getMeas share the
	 * entry's lock, so getMeas waits while a finish is running.
	 */
	public class MeasHistoryEntry {
		private final ProcessorMeasBucketed meas;

		protected MeasHistoryEntry(ProcessorMeasBucketed m) {
			this.meas = m;
		}

		/**
		 * Finishes the bucket against the three server contexts and queues, then adds gauge rows,
		 * including the extra rows passed in, and only then marks the bucket type F; if finish or
		 * updateGuages throws, the type is left unchanged.
		 */
		protected synchronized void finish(ConnectionServerContext c, OseControllerContext cont,
				ConnectionServerContext s, ConnectionServerContext a, ConnectionServerContext b,
				ConcurrentHashMap<Integer, PostProcessQueue> qs, List<CsvRow> addthese) {

			meas.finish(s, a, b, qs);
			meas.updateGuages(c, cont, s, a, b, qs, addthese);
			meas.setIntervalType(OseMetricIntervalType.F);

		}

		protected synchronized ProcessorMeasBucketed getMeas() {
			return meas;
		}

	}

	/**
	 * Static and synchronized, so it locks the class rather than an instance; builds a p-type
	 * interval dated findate and fills it with the JVM rows for the bucket's interval number,
	 * passing msg through to that row builder.
	 */
	private static synchronized CsvInterval getMeasForJvm(ProcessorMeasBucketed bucket, Date findate, String msg) {

		CsvInterval ivl = CsvMetrics.newInterval(bucket, ProcessorMeasBucketTypes.p, findate);

		List<CsvRow> jvmrows = JvmMetrics.toCSVRowsForAnInterval(bucket.getIntervalNum(), msg);
		ivl.addAll(jvmrows);

		return ivl;
	}

	// Logging ===================================
	// -------------------------------------------

	private static final Logger log = Logger.getLogger(ProcessorMeasContext.class);

	// Members ===================================
	// -------------------------------------------

	// server context
	private final ConnectionServerContext sync;
	private final ConnectionServerContext async;
	private final ConnectionServerContext batch;

	/**
	 * Public and null until something sets it; read each time an interval or the accumulation gets
	 * its gauges updated.
	 */
	public final AtomicReference<ConnectionServerContext> cmd = new AtomicReference<>();

	/**
	 * Post-process queues keyed by integer, passed unchanged to every finish and gauge update.
	 */
	private final ConcurrentHashMap<Integer, PostProcessQueue> ppQs;

	/**
	 * Holds periods, history length and logging switches; they are read at each use, not copied
	 * into this object.
	 */
	private final ProcessorMeasParams params;
	final AtomicReference<OseControllerContext> oseContext = new AtomicReference<>();

	/**
	 * Scoring context read on every gather or aggregation but never cleared here.
	 */
	private final AtomicReference<ScoringContext> currentOseContext = new AtomicReference<>();
	/**
	 * Closed scoring context; the next gather or aggregation takes it and sets this back to null,
	 * so its data is used once.
	 */
	private final AtomicReference<ScoringContext> closedOseContext = new AtomicReference<>();

	/**
	 * Its code-state maps feed the closed interval's error counts in resetMeas and are flushed at
	 * every clear.
	 */
	private final OseErrorContext errorContext;
	private final ErrorState errorState;

	// Time Limits ===============================
	// -------------------------------------------
	private final Map<Integer, TaskMeasParams> timeLimits;

	// Curr Bucket Of All Metrics ==============================
	// -----------------------------------------------------
	// gets reset or stopped, can be merged with accumbucket
	// -----------------------------------------------------

	private final AtomicBoolean continueCollectingHistory = new AtomicBoolean(true);

	/**
	 * The number the next new current bucket will get; initMeas sets it to 1 and takes 1 at once
	 * for the first bucket, leaving 2.
	 */
	private final AtomicLong intervalNum = new AtomicLong(1);
	/**
	 * Starts at 1 and is incremented by initMeas, so the constructor's init gives clear number 2;
	 * buckets created until the next init carry this number.
	 */
	private final AtomicLong clearNum = new AtomicLong(1);
	/**
	 * Time of the last periodic JVM metrics log; only markIntervalIfNecessary moves it forward.
	 */
	private final AtomicReference<Date> lastJVMLog = new AtomicReference<>(new Date());

	private final AtomicReference<Date> lastClear = new AtomicReference<>(new Date());
	private final AtomicReference<Date> lastReset = new AtomicReference<>(new Date());

	/**
	 * Type A bucket summing every interval closed since the last init, with interval number 0.
	 */
	private final AtomicReference<ProcessorMeasBucketed> accumbucket = new AtomicReference<>();

	/**
	 * Cached one-bucket view of the accumulation; null means it is rebuilt on next use.
	 */
	private final AtomicReference<ProcessorMeasBucketed> accumbucketmerged = new AtomicReference<>();

	/**
	 * Type C bucket for the running interval; resetMeas swaps in a fresh one before finishing the
	 * old.
	 */
	private final AtomicReference<ProcessorMeasBucketed> currbucket = new AtomicReference<>();

	// Meas History ============================================
	// -----------------------------------------------------
	// gets reset or stopped, can be merged with accumbucket
	// -----------------------------------------------------

	private final AtomicReference<BoundedHistory<MeasHistoryEntry>> historylist = new AtomicReference<>();

	// Snap Buckets ============================================
	// -----------------------------------------------------
	// can get reported, and merged into currbucket
	// -----------------------------------------------------

	private final AtomicReference<CopyOnWriteArraySet<ProcessorMeasBucketed>> snapBuckets = new AtomicReference<>();

	/**
	 * Calls to markIntervalIfNecessary since the last snap; snapMeas sets it back to 0.
	 */
	private final AtomicInteger snapCount = new AtomicInteger(0);

	// Status ====================================
	// -------------------------------------------
	private final AtomicInteger snapBucketsOut = new AtomicInteger(0);

	/**
	 * Checked-out buckets returned since the last snap, shown beside snapBucketsOut in toString.
	 */
	private final AtomicInteger snapBucketsIn = new AtomicInteger(0);

	// API =======================================
	// -------------------------------------------
	ProcessorMeasContext(Map<Integer, TaskMeasParams> budgets, ProcessorMeasParams p, OseErrorContext e,
			ErrorState es, ConnectionServerContext s, ConnectionServerContext a, ConnectionServerContext b,
			ConcurrentHashMap<Integer, PostProcessQueue> qs) {

		// The contexts and maps are kept as given, and initMeas runs last so the object starts
		// with a current bucket, an accumulation and an empty history.
		this.timeLimits = budgets;
		this.params = p;
		this.errorContext = e;
		this.errorState = es;

		this.sync = s;
		this.async = a;
		this.batch = b;
		this.ppQs = qs;

		initMeas();

	}

	// Initialize ===============================================
	// reset meas clear out history, etc
	// ==========================================================

	/**
	 * 
	 * @param doInit
	 *            If set to true, then initialize meas
	 * @return the accumulated meas
	 */
	public synchronized ProcessorMeasBucketed clearMeas(boolean doInit) {
		// Uses the present time as the clear instant.
		return clearMeas(new Date(), doInit);
	}

	/**
	 * Closes the running interval, brings the accumulation's gauges up to date, logs it and
	 * returns it; with doInit the returned bucket is detached, because initMeas then installs a
	 * new accumulation, history and current bucket.
	 */
	public synchronized ProcessorMeasBucketed clearMeas(Date now, boolean doInit) {

		// clear these out, to make sure we don't get old error that are for old
		// meas
		errorContext.flushAll();
		errorState.flushAll();

		// reset any remaining measurement we have to include these errors
		resetMeas(now);

		// Because resetMeas ran first, this accumulation already includes the interval just
		// closed.
		ProcessorMeasBucketed accum = getAccum();

		// gather more measurements
		List<CsvRow> addthese = getScoringGuages();

		// final update guages
		accum.updateGuages(cmd.get(), oseContext.get(), sync, async, batch, ppQs, addthese);

		// With perf logging on, the accumulation is logged twice: as CSV to the perf log and as
		// text to this class's log.
		if (SystemContext.getEnableLogPerfData()) {
			accum.logMeas(ProcessorMeasLogger.perfloglog, true, false); // finally
																		// log
																		// all
																		// the
																		// stats
			logMeasAccum(log, accum, Thread.currentThread().getName(), false, false);
		}

		// History and the full dump are logged before initMeas, so the intervals about to be
		// dropped still reach the log.
		if (params.measLogPerClear.get()) {
			logMeasHistory(log, "cleared by " + Thread.currentThread().getName(), false, false);
			logAll(log, "cleared by " + Thread.currentThread().getName(), false, false);
		}

		if (doInit)
			initMeas();

		log.info("ProcessorMeasContext cleared and reinitialized");

		return accum;

	}

	/**
	 * Starts a new clear cycle: a new snap set, the next clear number, interval numbering back at
	 * 1, fresh current and accumulated buckets, and an empty history sized from params.
	 */
	private synchronized void initMeas() {

		CopyOnWriteArraySet<ProcessorMeasBucketed> newsnapset = new CopyOnWriteArraySet<ProcessorMeasBucketed>();
		snapBuckets.set(newsnapset);

		long cnum = clearNum.incrementAndGet(); // next clear

		intervalNum.set(1);
		Date now = new Date();
		accumbucketmerged.set(null);
		currbucket.set(
				new ProcessorMeasBucketed(OseMetricIntervalType.C, cnum, intervalNum.getAndIncrement(), timeLimits, now));
		// getLastClear is read before lastClear is updated below, so the accumulation's start is
		// the previous clear time, or construction time on the first call.
		accumbucket.set(new ProcessorMeasBucketed(OseMetricIntervalType.A, cnum, 0L, timeLimits, getLastClear())); // initially
																														// set
																														// to
																														// last
																														// clear
		historylist.set(new BoundedHistory<MeasHistoryEntry>(params.measHistoryLength.get()));

		// Both timestamps move together, so the elapsed-time checks in markIntervalIfNecessary
		// restart from this instant.
		lastClear.set(now);
		lastReset.set(now);
	}

	// Snap Interval Meas
	// ===============================================
	// snap shotted meas can be sent to connection server
	// ===============================================

	private synchronized void snapMeas() {

		// Snapshots returned since the last snap are folded into this running bucket.
		ProcessorMeasBucketed currsum = getCurrent();

		// replace set of all buckets
		CopyOnWriteArraySet<ProcessorMeasBucketed> newsnapset = new CopyOnWriteArraySet<ProcessorMeasBucketed>();
		// The counters restart even when nothing was returned, so every call begins a new snap
		// count.
		snapCount.set(0);
		snapBucketsIn.set(0);
		snapBucketsOut.set(0);

		// Swapping before merging means the loop below works on a set that receives no further
		// additions.
		CopyOnWriteArraySet<ProcessorMeasBucketed> prev = snapBuckets.getAndSet(newsnapset);

		if (prev.size() == 0)
			return;

		// add all previous buckets
		for (ProcessorMeasBucketed bucket : prev)
			currsum.merge(bucket);

	}

	/**
	 * Only buckets marked checked out by getLatestBucket are accepted, and others are ignored
	 * without being counted; an empty checked-out bucket is counted as returned but not queued for
	 * merging.
	 */
	public synchronized void putLatestBucket(ProcessorMeasBucketed bucket) {
		if (bucket.isCheckedOut.get()) { // if we gave you a bucket, give it
											// back
			if (!bucket.isEmpty())
				snapBuckets.get().add(bucket);
			snapBucketsIn.incrementAndGet();
		}

	}

	/**
	 * Hands out a new type S bucket stamped with the current clear and interval numbers and the
	 * present time, and marks it checked out so putLatestBucket will take it back.
	 */
	public synchronized ProcessorMeasBucketed getLatestBucket() {
		ProcessorMeasBucketed curr = currbucket.get();
		// Recreates a missing current bucket starting at the last reset, so the next snap has a
		// bucket to merge into.
		if (curr == null) {
			currbucket.set(new ProcessorMeasBucketed(OseMetricIntervalType.C, getCurrentClearNum(), getCurrentIntervalNum(), timeLimits,
					getLastReset())); // should be done already
		}

		ProcessorMeasBucketed snap = new ProcessorMeasBucketed(OseMetricIntervalType.S, getCurrentClearNum(), getCurrentIntervalNum(),
				timeLimits, new Date());

		snap.isCheckedOut.set(true);
		snapBucketsOut.incrementAndGet();

		return snap;
	}

	// Aggregators ==============================================
	// ==========================================================

	private synchronized ProcessorMeasBucketed getBucketSuitableForWebApp() {

		// The result combines the running interval with, when MergeAccumForMetrics is on, the
		// accumulation of closed intervals.
		ProcessorMeasBucketed curcopy = getCurrent().getAsOneBucket();

		if (MergeAccumForMetrics.get()) {
			// The one-bucket accumulation is built once and reused until initMeas or resetMeas
			// clears the cache. The cache is cleared whenever an interval is merged into the
			// accumulation.
			ProcessorMeasBucketed accumone = accumbucketmerged.get();
			if (accumone == null) {
				accumone = getAccum().getAsOneBucket();
				// A null one-bucket result is not cached, so the next call tries again.
				if (accumone != null)
					accumbucketmerged.set(accumone);
			}
			if (accumone != null) {
				curcopy.merge(accumone);
			}
		}

		return curcopy;
	}

	// export as read only metrics

	public synchronized Set<ConsoleInterface> getMetricProviders() {

		// Exposes only the p-type part of the combined bucket, its measurement and its gauge rows,
		// and skips either one when it is null.
		Set<ConsoleInterface> mp = new HashSet<>();

		ProcessorMeasBucketed copy = getBucketSuitableForWebApp();

		ProcessorMeas copymeas = copy.getBucket(ProcessorMeasBucketTypes.p);
		if (copymeas != null) {
			mp.add(copymeas);
		}

		List<CsvRow> g = copy.getBucketGuages(ProcessorMeasBucketTypes.p);

		if (g != null)
			mp.addAll(g);

		return mp;
	}

	// Logging ==================================================
	// ==========================================================

	private synchronized long getLastLogJVMTime() {

		return lastJVMLog.get().getTime();
	}

	private synchronized Date getLastClear() {

		return lastClear.get();
	}

	private synchronized long getLastClearTime() {
		return lastClear.get().getTime();
	}

	private synchronized Date getLastReset() {
		return lastReset.get();
	}

	private synchronized long getLastResetTime() {
		return lastReset.get().getTime();
	}

	// LOGGING ==================================================
	// =========================================================

	public synchronized int logAll(String who) {
		return logAll(log, who, false, false);
	}

	/**
	 * Logs the accumulation, the current interval, then per-interval TPS and connection TPS from
	 * history, and returns the sum of the counts each part reports.
	 */
	public synchronized int logAll(Logger l, String who, boolean ascsv, boolean onebucket) {

		int count = 0;

		// accum from all measurement periods
		count += logMeasAccum(l, who, ascsv, onebucket);

		// current running or stopped measurement period
		count += logMeasCurrent(l, who, ascsv, onebucket);

		// last N transactions per second
		count += logTPSHist(l, who, ascsv);

		// last N connections per second
		count += logTPSConnHist(l, who, ascsv);

		return count;
	}

	/**
	 * In text mode a header, the params, the snapshot counters and the span from last clear to
	 * last reset come before the rows, while CSV mode writes only the rows; a null accumulation
	 * adds 0.
	 */
	public synchronized int logMeasAccum(Logger l, ProcessorMeasBucketed accum, String who, boolean ascsv, boolean onebucket) {

		int count = 0;

		if (!ascsv) {
			LogHelper.logheader(l, " Accumulated Meas      ", who);
			params.logParams(l);
			l.info(this.toString());
			l.info("Interval: 0 " + TPS.toIntervalString(getLastClear(), getLastReset()));
		}

		if (accum != null)
			count = accum.logMeas(l, ascsv, onebucket);

		if (!ascsv)
			LogHelper.logfooter(l, " Accumulated Meas      ", who);

		return count;
	}

	public synchronized int logMeasAccum(Logger l, String who, boolean ascsv, boolean onebucket) {

		return logMeasAccum(l, getAccum(), who, ascsv, onebucket);
	}

	private synchronized CsvInterval getMeasForJvm(Date findate, String msg) {

		ProcessorMeasBucketed current = getCurrent();
		CsvInterval ivl = getMeasForJvm(current, findate, msg);

		return ivl;
	}

	public synchronized int logMeasForJvm(String msg) {

		return logMeasForJvm(null, msg);

	}

	/**
	 * A non-null addthese also pulls in JVM property rows; with perf logging on, output goes to
	 * the perf log as CSV, otherwise to this class's log as text.
	 */
	public synchronized int logMeasForJvm(List<CsvRow> addthese, String msg) {

		Date now = new Date();

		boolean doprops = (addthese != null);
		if (SystemContext.getEnableLogPerfData())
			return logMeasForJvm(ProcessorMeasLogger.perfloglog, now, addthese, msg, doprops, true);
		else
			return logMeasForJvm(log, now, addthese, msg, doprops, false); // log
																			// jvm
																			// metrics

	}

	public synchronized int logMeasCurrentForJvm(Logger l, boolean doprops, boolean ascsv) {

		return logMeasForJvm(l, new Date(), null, "", doprops, ascsv);
	}

	/**
	 * Rows go in this order: JVM interval rows, then optional JVM property rows, then the caller's
	 * rows.
	 */
	private synchronized int logMeasForJvm(Logger l, Date findate, List<CsvRow> addthese, String msg, boolean doprops, boolean ascsv) {

		CsvInterval ivl = getMeasForJvm(findate, msg);

		if (doprops)
			ivl.addAll(JvmMetrics.toCSVPropRows());

		if (addthese != null)
			ivl.addAll(addthese);

		return ivl.log(l, ascsv);
	}

	public synchronized int logMeasCurrent(Logger l, String who, boolean ascsv, boolean onebucket) {

		int count = 0;
		if (!ascsv) {
			LogHelper.logheader(l, " Most Recent Meas      ", who);
			params.logParams(l);
			l.info(this.toString());
		}

		ProcessorMeasBucketed current = getCurrent();
		if (current != null) {
			// The span shown runs from the last reset to now.
			l.info("Interval: " + current.getIntervalNum() + " " + TPS.toIntervalString(getLastReset(), new Date()));
			count += current.logMeas(l, ascsv, onebucket);
		}

		if (!ascsv)
			LogHelper.logfooter(l, " Most Recent Meas      ", who);

		return count;
	}
	
	/**
	 * Replaces any closed context that no gather or aggregation has taken yet.
	 */
	public synchronized void  setClosedScoringContext(ScoringContext sctx) {
		closedOseContext.getAndSet(sctx);
	}
	
	public synchronized void setCurrentScoringContext(ScoringContext sctx) {
		currentOseContext.getAndSet(sctx);
	}

	/**
	 * Logs one transaction as CSV to the per-transaction log: its measurement is aggregated into a
	 * fresh ProcessorMeas, and each stats-only row is tagged with three values from the
	 * transaction context; not synchronized, it only reads the current bucket reference.
	 */
	public int logMeasCurrentEvent(int taskid, ProcessorMessage pm) {

		TransactionMeas meas = pm.getTranMeas();
		ProcessorMeas procmeas = new ProcessorMeas(timeLimits);
		procmeas.agg(meas);

		List<CsvRow> row = procmeas.toCSVRowsStatsOnly();
		for (CsvRow r : row) {
			r.setInfo(pm.tctx.stranId.get(), pm.tctx.smhRtnCode.get(), pm.tctx.smhErrorReason.get());
		}

		// mapTaskId turns the numeric task id into the bucket type used for the interval.
		return logMeasCurrentEvent(ProcessorMeasPerTranLogger.tranLog, mapTaskId(taskid), row, true);
	}

	/**
	 * Logs a sys timestamp row with the given category and subcategory to the perf log.
	 */
	public int logMeasCurrentEvent(ProcessorMeasBucketTypes bt, String cat, String subcat) {

		List<CsvRow> row = CsvMetrics.createTimeStamp(OseMetricCat1.sys, cat, subcat);

		return logMeasCurrentEvent(bt, row);

	}

	public int logMeasCurrentEvent(ProcessorMeasBucketTypes bt, List<CsvRow> row) {
		return logMeasCurrentEvent(ProcessorMeasLogger.perfloglog, bt, row, true);
	}

	private int logMeasCurrentEvent(Logger l, ProcessorMeasBucketTypes bt, List<CsvRow> row, boolean ascsv) {

		ProcessorMeasBucketed current = getCurrent();

		// Each event is wrapped in its own interval dated now and built from the current bucket.
		CsvInterval ivl = CsvMetrics.newInterval(current, bt, new Date());
		ivl.addAll(row);

		return ivl.log(l, ascsv);
	}

	/**
	 * Logs each stored closed interval in the history's iteration order; a missing history or list
	 * logs only the header and footer in text mode.
	 */
	public synchronized int logMeasHistory(Logger l, String who, boolean ascsv, boolean onebucket) {
		int count = 0;

		if (!ascsv)
			LogHelper.logheader(l, " Meas History          ", who);

		BoundedHistory<MeasHistoryEntry> h = getHist();
		if (h != null && h.hist != null) {
			for (MeasHistoryEntry e : h.hist) {
				count += e.getMeas().logMeas(l, ascsv, onebucket);
			}
		}

		if (!ascsv)
			LogHelper.logfooter(l, " Meas History          ", who);

		return count;
	}

	/**
	 * Logs the same combined bucket that getMetricProviders exposes.
	 */
	public synchronized int logMetrics(Logger l, String who) {

		LogHelper.logheader(l, " Most Recent Web Meas  ", who);

		ProcessorMeasBucketed copy = getBucketSuitableForWebApp();
		int count = copy.logMetrics(l);

		LogHelper.logfooter(l, " Most Recent Web Meas  ", who);

		return count;
	}

	public synchronized int logTPSConnHist(Logger l, String who, boolean ascsv) {
		int count = 0;

		if (!ascsv)
			LogHelper.logheader(l, " Connection TPS        ", who);

		BoundedHistory<MeasHistoryEntry> h = getHist();
		if (h != null && h.hist != null)
			for (MeasHistoryEntry e : h.hist) {
				count += e.getMeas().logTPSConn(l, ascsv);
			}

		if (!ascsv)
			LogHelper.logfooter(l, " Connection TPS ", who);

		return count;
	}

	/**
	 * Refreshes the current bucket's connection TPS from the three server contexts before logging,
	 * while logTPSConnHist logs stored per-interval values.
	 */
	public synchronized int logTPSConn(Logger l, String who, boolean ascsv) {
		int count = 0;
		if (!ascsv)
			LogHelper.logheader(l, " Connection TPS        ", who);

		ProcessorMeasBucketed current = getCurrent();
		if (current != null) {
			current.updateTPSConn(sync, async, batch);
			count += current.logTPSConn(l, ascsv);
		}

		if (!ascsv)
			LogHelper.logfooter(l, " Connection TPS        ", who);
		return count;
	}

	public synchronized int logTPSHist(Logger l, String who, boolean ascsv) {
		int count = 0;

		if (!ascsv)
			LogHelper.logheader(l, " TPS History           ", who);

		BoundedHistory<MeasHistoryEntry> h = getHist();
		if (h != null && h.hist != null)
			for (MeasHistoryEntry e : h.hist) {
				count += e.getMeas().logTPS(l, ascsv);
			}

		if (!ascsv)
			LogHelper.logfooter(l, " TPS History           ", who);

		return count;
	}

	/**
	 * Recomputes TPS on the current bucket first and, unlike the other log methods, writes no
	 * header or footer.
	 */
	public synchronized int logTPS(Logger l, String who, boolean ascsv) {
		int count = 0;
		ProcessorMeasBucketed current = getCurrent();
		if (current != null) {
			current.updateTPS();
			count += current.logTPS(l, ascsv);
		}
		return count;
	}

	// Reset Intervals ==========================================
	// ==========================================================

	public synchronized void markIntervalIfNecessary() {

		// snap meas into the current bucket
		snapCount.incrementAndGet();
		// A snap happens on the call after the count passes the limit: with snapIntervalLength 5,
		// calls one to five only count, the sixth merges, and snapMeas sets the count back to 0.
		if (snapCount.get() > params.snapIntervalLength.get())
			snapMeas();

		// After stopCollecting, snaps still happen, but no resets, clears or JVM logs do.
		if (!continueCollectingHistory.get())
			return;

		Date nowdate = new Date();
		long now = nowdate.getTime();
		// At most one action per call, checked in the order clear, reset, JVM log, and a period of
		// 0 or less turns that action off; with a clear period of 3600000 and a reset period of
		// 60000, a call 61 seconds after the last reset but only 30 minutes after the last clear
		// only resets.
		if (params.measClearPeriodMs.get() > 0 && ((now - getLastClearTime()) > params.measClearPeriodMs.get())) {
			resetMeas(nowdate);
			clearMeas(nowdate, true);
		} else if (params.measResetPeriodMs.get() > 0 && ((now - getLastResetTime()) > params.measResetPeriodMs.get())) {
			resetMeas(nowdate);
		} else if (params.measJVMMetricsPeriodMs.get() > 0 && ((now - getLastLogJVMTime()) > params.measJVMMetricsPeriodMs.get())) {

			logMeasForJvm(ProcessorMeasLogger.perfloglog, nowdate, null, "", false, true);
			// The JVM timer moves only when this branch runs, so a due JVM log waits while a clear
			// or reset takes the call.
			lastJVMLog.set(nowdate);
		}

	}

	/**
	 * Builds gauge rows from both scoring contexts, the closed one first; a context whose row list
	 * is null or empty adds nothing.
	 */
	public synchronized List<CsvRow> getScoringGuages() {

		List<CsvRow> addthese = new ArrayList<CsvRow>();

		ScoringContext sctx = closedOseContext.getAndSet(null); // aggregate
																// & reset
		if (sctx != null) {
			List<CsvRow> rows = CsvMetrics.createOseRows(sctx, 0L);
			if (rows != null && rows.size() > 0) {
				addthese.addAll(rows);
			}
		}

		sctx = currentOseContext.get(); // aggregate & don't reset
		if (sctx != null) {
			List<CsvRow> rows = CsvMetrics.createOseRows(sctx, 0L);
			if (rows != null && rows.size() > 0) {
				addthese.addAll(rows);
			}
		}

		return addthese;
	}

	/**
	 * Drains the transaction measurements of three fixed task ids from both scoring contexts into
	 * the bucket, taking and clearing the closed context on the way.
	 */
	public synchronized void aggregateScoringMetrics(ProcessorMeasBucketed bucket) {

		ScoringContext sctx = closedOseContext.getAndSet(null);
		if (sctx != null) {
			aggregateScoringMetrics(bucket, 200000000, sctx);
			aggregateScoringMetrics(bucket, 300000000, sctx);
			aggregateScoringMetrics(bucket, 400000000, sctx);
		}

		sctx = currentOseContext.get();
		if (sctx != null) {
			aggregateScoringMetrics(bucket, 200000000, sctx);
			aggregateScoringMetrics(bucket, 300000000, sctx);
			aggregateScoringMetrics(bucket, 400000000, sctx);
		}
	}

	/**
	 * Each measurement list is removed from the context's set as it is aggregated, so a list is
	 * counted once even though the current context is drained again at each reset;
	 * CopyOnWriteArraySet iterates over a snapshot, so the removals do not disturb the loop.
	 */
	private synchronized List<CsvRow> aggregateScoringMetrics(ProcessorMeasBucketed bucket, int task, ScoringContext sctx) {

		List<CsvRow> addthese = new ArrayList<CsvRow>();

		if (sctx != null) {

			CopyOnWriteArraySet<List<TransactionMeas>> measlist = sctx.getMetrics(task);

			for (List<TransactionMeas> m : measlist) {
				measlist.remove(m);
				bucket.agg(task, m);
			}

			// Rows are built from the whole context, not just this task.
			List<CsvRow> rows = CsvMetrics.createOseRows(sctx, 0L);
			addthese.addAll(rows);
		}

		return addthese;

	}

	public synchronized void resetMeas() {

		Date now = new Date();
		resetMeas(now);

	}

	/**
	 * Closes the running interval: merges pending snapshots, swaps in a new current bucket,
	 * finishes the old one with scoring data, gauges and error counts, merges it into the
	 * accumulation and appends it to history.
	 */
	public synchronized void resetMeas(Date now) {

		// Snapshots returned so far belong to the interval being closed, so they are merged before
		// the swap.
		snapMeas();

		ProcessorMeasBucketed current = getCurrent();
		// With no current bucket there is nothing to close, so a new one starting at the last
		// reset is installed and lastReset stays as it is.
		if (current == null) {
			// first time
			current = new ProcessorMeasBucketed(OseMetricIntervalType.C, getCurrentClearNum(), intervalNum.getAndIncrement(),
					timeLimits, getLastReset());
			currbucket.set(current);
			return;
		}

		Date prevReset = lastReset.getAndSet(now);
		// Right after initMeas the current bucket is 1 and intervalNum is 2, so the new current
		// bucket gets 2, intervalNum becomes 3, and the log line below prints 2.
		long curIntervalNum = intervalNum.getAndIncrement(); // next interval
		MeasHistoryEntry interval = new MeasHistoryEntry(current);
		// The new bucket is installed before the old one is finished, so unsynchronized readers
		// such as logMeasCurrentEvent already see the new interval.
		currbucket.set(
				new ProcessorMeasBucketed(OseMetricIntervalType.C, getCurrentClearNum(), curIntervalNum, timeLimits, now)); // replace

		// Runs before getScoringGuages, so the closed scoring context is taken here and the gauges
		// gathered next come only from the current context.
		aggregateScoringMetrics(current);

		// gather more measurements
		List<CsvRow> addthese = getScoringGuages();

		// finish current interval
		interval.finish(cmd.get(), oseContext.get(), sync, async, batch, ppQs, addthese);

		// Both sets of error counts are stamped with the reset time and applied after finish.
		current.updateCounts(now.getTime(), errorContext.errorCodeStates.values(), errorContext.sqlCodeStates.values(),
				errorContext.mqCodeStates.values());

		current.updateCounts(now.getTime(), errorState);

		log.info("ProcessorMeasContext reset interval: " + curIntervalNum + " " + interval.getMeas().getTPS().toString());

		// merge current to the accum
		ProcessorMeasBucketed accum = getAccum();
		// The accumulation is finished again after each merge, against the same servers and queues
		// as the interval.
		if (accum != null) {
			accum.merge(interval.getMeas());
			accum.finish(sync, async, batch, ppQs);
			accumbucketmerged.set(null);
		}

		// save to history
		BoundedHistory<MeasHistoryEntry> history = getHist();
		// The history's size limit comes from measHistoryLength at the last init.
		history.add(interval);

		// log the reset stats
		if (SystemContext.getEnableLogPerfData()) {
			interval.getMeas().logMeas(ProcessorMeasLogger.perfloglog, true, false);
		}
		if (params.measLogPerReset.get()) {
			LogHelper.logheader(log, " Most Recent Meas      ", Thread.currentThread().getName());
			interval.getMeas().logMeas(log, false, false);
			LogHelper.logfooter(log, " Most Recent Meas      ", Thread.currentThread().getName());
		}
	}

	/**
	 * Only markIntervalIfNecessary checks this flag; direct resetMeas and clearMeas calls still
	 * run.
	 */
	public synchronized void stopCollecting() {

		log.info("stopping metrics collection");
		continueCollectingHistory.set(false);
	}

	/**
	 * Closes and logs the last interval and the accumulation without reinitializing, so the final
	 * state stays readable; clearMeas takes the lock.
	 */
	public void shutdown() {
		clearMeas(false);
	}

	// Getters/Setters ==========================================
	// ==========================================================

	private synchronized ProcessorMeasBucketed getAccum() {
		return accumbucket.get();
	}

	/**
	 * Unsynchronized; the AtomicReference makes the latest bucket visible to any thread.
	 */
	private ProcessorMeasBucketed getCurrent() {

		ProcessorMeasBucketed current = currbucket.get();
		return current;
	}

	/**
	 * After initMeas and after each later reset, this is one above the running bucket's interval
	 * number.
	 */
	private long getCurrentIntervalNum() {
		return intervalNum.get();
	}

	private long getCurrentClearNum() {
		return clearNum.get();
	}

	private synchronized BoundedHistory<MeasHistoryEntry> getHist() {
		return historylist.get();
	}

	// Info ===================================================
	// ========================================================

	@Override
	public synchronized String toString() {
		// Shows snap progress: calls since the last snap, returned buckets waiting to be merged,
		// and buckets returned and handed out since then.
		StringBuilder sb = new StringBuilder();
		sb.append("snapcount=");
		sb.append(snapCount.get());
		sb.append(" ready=");
		sb.append(snapBuckets.get().size());
		sb.append(" in=");
		sb.append(snapBucketsIn.get());
		sb.append(" out=");
		sb.append(snapBucketsOut.get());

		return sb.toString();
	}

	// TO CSV ======================================================
	// =============================================================

	// ASCSV = Output in CSV Format

	public synchronized int writeMeasAccum(BufferedWriter o, boolean ascsv) throws IOException {

		int count = 0;
		ProcessorMeasBucketed accum = getAccum();
		if (accum != null)
			count = accum.writeMeas(o, ascsv);

		return count;
	}

	/**
	 * Milliseconds since the last reset, the age of the running interval; a start at or before the
	 * epoch is treated as now, which gives about 0.
	 */
	public synchronized long getElapsedRunningTime() {

		long intervalstart = lastReset.get().getTime();

		if (intervalstart <= 0)
			intervalstart = System.currentTimeMillis();

		long now = System.currentTimeMillis();

		return now - intervalstart;
	}

	public synchronized int writeMeasCurrent(BufferedWriter o, boolean ascsv) throws IOException {

		int count = 0;

		ProcessorMeasBucketed curr = getCurrent();
		if (curr != null) {
			count = curr.writeMeas(o, ascsv);
		}

		return count;
	}

	public synchronized int writeMeasHist(BufferedWriter o, boolean ascsv) throws IOException {

		int count = 0;
		BoundedHistory<MeasHistoryEntry> h = getHist();
		if (h != null && h.hist != null)
			for (MeasHistoryEntry e : h.hist) {
				count += e.getMeas().writeMeas(o, ascsv);
			}

		return count;
	}

	/**
	 * Recomputes TPS on the current bucket before writing it.
	 */
	public synchronized int writeTPS(BufferedWriter o, boolean ascsv) throws IOException {
		int count = 0;

		ProcessorMeasBucketed current = getCurrent();
		if (current != null) {
			current.updateTPS();
			count += current.writeTPS(o, ascsv);
		}

		return count;
	}

	public synchronized int writeTPSConn(BufferedWriter o, boolean ascsv) throws IOException {
		int count = 0;

		ProcessorMeasBucketed current = getCurrent();
		if (current != null) {
			current.updateTPSConn(sync, async, batch); // make sure we have most
														// recent stats
			count += current.writeTPSConn(o, ascsv);
		}

		return count;
	}

	public synchronized int writeTPSConnHist(BufferedWriter o, boolean ascsv) throws IOException {
		int count = 0;
		BoundedHistory<MeasHistoryEntry> h = getHist();
		if (h != null && h.hist != null)
			for (MeasHistoryEntry e : h.hist) {
				count += e.getMeas().writeTPSConn(o, ascsv);
			}

		return count;
	}

	public synchronized int writeTPSHist(BufferedWriter o, boolean ascsv) throws IOException {
		int count = 0;

		BoundedHistory<MeasHistoryEntry> h = getHist();
		if (h != null && h.hist != null)
			for (MeasHistoryEntry e : h.hist) {
				count += e.getMeas().writeTPS(o, ascsv);
			}

		return count;
	}

	/**
	 * Writes history, accumulation and current measurements, then TPS and connection TPS from
	 * history, returning the summed counts; unlike logAll it also covers the stored interval
	 * measurements.
	 */
	public synchronized int write(BufferedWriter o, boolean ascsv) throws IOException {

		int count = 0;

		// meas
		count += writeMeasHist(o, ascsv);
		count += writeMeasAccum(o, ascsv);
		count += writeMeasCurrent(o, ascsv);

		// tps
		count += writeTPSHist(o, ascsv);
		count += writeTPSConnHist(o, ascsv);

		return count;
	}

}

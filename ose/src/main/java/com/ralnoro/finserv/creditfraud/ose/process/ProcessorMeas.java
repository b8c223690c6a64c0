/*
 * Collects timing statistics per task type and reports them to the console interface, a logger and
 * CSV rows. Timings from each TransactionMeas are folded in by agg into statsmap, keyed by task
 * type; each entry is an AggregatedTaskMeas holding six AggregatedTaskTime accumulators, one for
 * each of the connect, task and second-task phases and their retries. Entries are created on first
 * sight of a type and take that type's TaskMeasParams from the map given to the constructor. merge
 * folds in another ProcessorMeas the same way, and the updateCounts methods feed transaction and
 * error counts into a TransactionCounts object.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.ConsoleInterfaceBase;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class ProcessorMeas extends ConsoleInterfaceBase implements CsvConstants {
	protected final static Logger llog = Logger.getLogger(ProcessorMeasContext.class);

	/**
	 * Aggregated stat for all tasks involved in a service
	 *
	 */
	public class AggregatedTaskMeas {

		/**
		 * One accumulator per phase, in reporting order: connect, reconnect, task, task retry,
		 * reprep (doTask2) and reprep retry.
		 */
		AggregatedTaskTime doConnect = null;
		AtomicInteger doConnect_overBudget = null;

		AggregatedTaskTime doConnectRetry = null;
		AtomicInteger doConnectRetry_overBudget = null;

		AggregatedTaskTime doTask = null;
		AtomicInteger doTask_overBudget = null;

		AggregatedTaskTime doTaskRetry = null;
		AtomicInteger doTaskRetry_overBudget = null;

		AggregatedTaskTime doTask2 = null;
		AtomicInteger doTask2_overBudget = null;

		AggregatedTaskTime doTask2Retry = null;
		AtomicInteger doTask2Retry_overBudget = null;

		/**
		 * Task type, used as the statsmap key and to look up the task name for logging and CSV
		 * rows.
		 */
		int type;

		/**
		 * Only doTask and doTask2 receive the params; the other phases get null, so their
		 * getBudget and getHiWaterMs return 0 and budget and high-water tracking is off for them.
		 */
		AggregatedTaskMeas(int t, TaskMeasParams doTaskTimeBudget) {
			super();
			this.doConnect = new AggregatedTaskTime(t, null);
			this.doConnectRetry = new AggregatedTaskTime(t, null);
			this.doTask = new AggregatedTaskTime(t, doTaskTimeBudget);
			this.doTaskRetry = new AggregatedTaskTime(t, null);
			this.doTask2 = new AggregatedTaskTime(t, doTaskTimeBudget);
			this.doTask2Retry = new AggregatedTaskTime(t, null);

			type = t;
		}

		/**
		 * Merges another aggregate phase by phase. The other side's params are not taken over, so
		 * budget and high-water settings stay those this object was built with.
		 */
		void add(AggregatedTaskMeas t) {
			if (t.doConnect != null) {
				doConnect.add(t.doConnect);
			}
			if (t.doConnectRetry != null) {
				doConnectRetry.add(t.doConnectRetry);
			}
			if (t.doTask != null) {
				doTask.add(t.doTask);
			}
			if (t.doTaskRetry != null) {
				doTaskRetry.add(t.doTaskRetry);
			}

			if (t.doTask2 != null) {
				doTask2.add(t.doTask2);
			}
			if (t.doTask2Retry != null) {
				doTask2Retry.add(t.doTask2Retry);
			}
		}

		/**
		 * Folds in one transaction's timings; each present TaskTime passes through
		 * AggregatedTaskTime.add, which drops timings that never started or have a negative
		 * elapsed time.
		 */
		void add(TransactionMeas.TaskMeas t) {
			if (t.doConnect != null) {
				doConnect.add(t.doConnect);
			}
			if (t.doConnectRetry != null) {
				doConnectRetry.add(t.doConnectRetry);
			}
			if (t.doTask != null) {
				doTask.add(t.doTask);
			}
			if (t.doTaskRetry != null) {
				doTaskRetry.add(t.doTaskRetry);
			}

			// re-prepare timing data
			if (t.doTask2 != null) {
				doTask2.add(t.doTask2);
			}
			if (t.doTask2Retry != null) {
				doTask2Retry.add(t.doTask2Retry);
			}

		}

		/**
		 * Writes one info line per phase that recorded at least one operation and returns how many
		 * lines were written, which ProcessorMeas.logMeas adds to its total.
		 */
		public synchronized int logMeas(String taskName, Logger l) {
			int count = 0;
			if (doConnect.hasData()) {
				l.info(taskName + " Connect:   " + doConnect.toString());
				count++;
			}
			if (doConnectRetry.hasData()) {
				l.info(taskName + " ReConnect: " + doConnectRetry.toString());
				count++;
			}
			if (doTask.hasData()) {
				l.info(taskName + "            " + doTask.toString());
				count++;
			}
			if (doTaskRetry.hasData()) {
				l.info(taskName + " Retry      " + doTaskRetry.toString());
				count++;
			}

			if (doTask2.hasData()) {
				l.info(taskName + " Reprep     " + doTask2.toString());
				count++;
			}
			if (doTask2Retry.hasData()) {
				l.info(taskName + " ReprepRetry" + doTask2Retry.toString());
				count++;
			}
			return count;
		}

		public List<CsvMetrics.CsvRow> toCSVRows() {
			return toCSVRows(false);
		}

		/**
		 * @param abbreviate - true to only dump basics
		 * @return
		 */
		public List<CsvMetrics.CsvRow> toCSVRows(boolean abbreviate) {
			List<CsvMetrics.CsvRow> arr = new ArrayList<CsvMetrics.CsvRow>();

			if (doConnect.hasData()) {
				List<CsvMetrics.CsvRow> c = doConnect.toCSVRows("Connect", abbreviate);
				arr.addAll(c);
			}

			if (doConnectRetry.hasData()) {
				List<CsvMetrics.CsvRow> c = doConnectRetry.toCSVRows("ReConnect", abbreviate);
				arr.addAll(c);
			}
			if (doTask.hasData()) {
				List<CsvMetrics.CsvRow> c = doTask.toCSVRows("Task", abbreviate);
				arr.addAll(c);
			}
			if (doTaskRetry.hasData()) {
				List<CsvMetrics.CsvRow> c = doTaskRetry.toCSVRows("Retry", abbreviate);
				arr.addAll(c);
			}
			if (doTask2.hasData()) {
				List<CsvMetrics.CsvRow> c = doTask2.toCSVRows("Reprep", abbreviate);
				arr.addAll(c);
			}
			if (doTask2Retry.hasData()) {
				List<CsvMetrics.CsvRow> c = doTask2Retry.toCSVRows("ReprepRetry", abbreviate);
				arr.addAll(c);
			}
			return arr;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (doConnect.hasData()) {
				sb.append(" Connect:   " + doConnect.toString());
			}
			if (doConnectRetry.hasData()) {
				sb.append(" ReConnect: " + doConnectRetry.toString());
			}
			if (doTask.hasData()) {
				sb.append("            " + doTask.toString());
			}
			if (doTaskRetry.hasData()) {
				sb.append(" Retry:     " + doTaskRetry.toString());
			}

			if (doTask2.hasData()) {
				sb.append(" Reprep     " + doTask2.toString());
			}
			if (doTask2Retry.hasData()) {
				sb.append(" ReprepRetry" + doTask2Retry.toString());
			}
			return sb.toString();
		}
	}

	/**
	 * Accumulates elapsed times for one phase: count, total, minimum and maximum, plus counts of
	 * zero-length operations, of over-budget operations, and the count and summed time of
	 * operations above the high-water mark.
	 */
	class AggregatedTaskTime {
		private final TaskMeasParams tmpc;
		private final AtomicLong overBudgetCount = new AtomicLong(0);

		/**
		 * A value of -1 means no sample has been recorded yet; the first sample replaces it.
		 */
		private final AtomicLong agtmin;
		private final AtomicLong agtmax;

		private final AtomicLong num;
		private final AtomicLong time;

		/**
		 * Number of operations whose elapsed time was exactly 0; they still count toward num and
		 * time.
		 */
		private final AtomicLong zeronum;

		/**
		 * Count and summed time of operations strictly longer than the high-water mark.
		 */
		private final AtomicLong hinum;
		private final AtomicLong hitime;

		private final int type;

		AggregatedTaskTime(int t, TaskMeasParams b) {
			super();
			this.agtmin = new AtomicLong(-1);
			this.agtmax = new AtomicLong(-1);
			this.num = new AtomicLong(0);
			this.time = new AtomicLong(0);
			this.zeronum = new AtomicLong(0);
			this.hinum = new AtomicLong(0);
			this.hitime = new AtomicLong(0);
			type = t;
			tmpc = b;
		}

		/**
		 * Sums every counter, then combines the extremes. The other minimum is taken only if it is
		 * non-negative and below ours: ours 5 with other -1 stays 5, ours -1 with other 3 becomes
		 * 3.
		 */
		void add(AggregatedTaskTime t) {
			overBudgetCount.addAndGet(t.overBudgetCount.get());
			num.addAndGet(t.num.get());
			time.addAndGet(t.time.get());
			hinum.addAndGet(t.hinum.get());
			hitime.addAndGet(t.hitime.get());
			zeronum.addAndGet(t.zeronum.get());

			long min = getMin();
			long tmin = t.getMin();
			// a negative minimum means no data was recorded
			if (tmin >= 0 && (min < 0 || tmin < min)) {
				agtmin.set(tmin);
			}
			long max = getMax();
			long tmax = t.getMax();

			// An empty source has max -1, which never exceeds a recorded max of 0 or more; when
			// both are empty -1 is written back, so the empty marker is kept.
			if (max < 0 || tmax > max) {
				agtmax.set(tmax);
			}
		}

		/**
		 * Records one operation. A start of 0 means it never started and a negative elapsed time
		 * is discarded; neither changes any counter.
		 */
		void add(TransactionMeas.TaskTime t) {
			if (t.start.get() == 0)
				return;
			long et = t.elapsedTime();
			if (et < 0)
				return;
			if (et == 0) {
				zeronum.incrementAndGet();
			}
			// A budget of 0 disables the check, and the test is strict: with a budget of 100, 150
			// counts as over budget but 100 does not.
			long budget = getBudget();
			if (budget > 0 && et > budget)
				overBudgetCount.incrementAndGet();

			long min = agtmin.get();
			if (min < 0 || et < min) {
				agtmin.set(et);
			}
			long max = agtmax.get();
			if (max < 0 || et > max) {
				agtmax.set(et);
			}
			// With a mark of 50, an operation of 80 adds 1 to hinum and 80 to hitime; 50 itself is
			// not counted.
			long hwmark = getHiWaterMs();
			if (hwmark > 0 && hwmark < et) {
				hinum.incrementAndGet();
				hitime.addAndGet(et);
			}

			num.incrementAndGet();
			time.addAndGet(et);
		}

		/**
		 * Feeds each TaskTime of the collection through add in iteration order.
		 */
		void addTask(Collection<TransactionMeas.TaskTime> t) {
			Iterator<TransactionMeas.TaskTime> i = t.iterator();
			while (i.hasNext()) {
				add(i.next());
			}
		}

		public boolean hasData() {
			return this.getCount() > 0;
		}

		private long getMin() {
			return agtmin.get();
		}

		private long getMax() {
			return agtmax.get();
		}

		private long getCount() {
			return num.get();
		}

		/**
		 * Get total time
		 * @return
		 */
		private long getTime() {
			return time.get();
		}

		/**
		 * Returns 0 when nothing was recorded instead of dividing by zero; a total of 250 over 4
		 * operations gives 62.5.
		 */
		private double avgTime() {
			long num = getCount();
			if (num == 0)
				return 0;
			return ((double) getTime()) / num;
		}

		/**
		 * Reads the params on every call, so a later change to the shared AtomicLong applies to
		 * samples recorded after it; no params means 0, which turns off budget checks and budget
		 * rows.
		 */
		private long getBudget() {
			if (tmpc == null)
				return 0;
			return tmpc.timeBudgetMs.get();
		}

		private long getHiWaterMs() {
			if (tmpc == null)
				return 0;
			return tmpc.timeHiWaterMs.get();
		}

		
		public List<CsvMetrics.CsvRow> toCSVRows(String cat2) {
			return toCSVRows(cat2, false);
		}
		
		/**
		 * @param cat2 - category 2 label 
		 * @param abbreviate - true for abbreviated summary only
		 * @return
		 */
		public List<CsvMetrics.CsvRow> toCSVRows(String cat2, boolean abbreviate) {
			ArrayList<CsvMetrics.CsvRow> l = new ArrayList<CsvMetrics.CsvRow>();

			double avg = ProcessorMeas.roundDecimals(avgTime());
			double tot = ProcessorMeas.roundDecimals(getTime());

			// examine if there is some data to report
			if (abbreviate && getCount() == 1 && avg == 0 && tot == 0)
				return l;

			CsvMetrics.CsvRow c = CsvMetrics.createAvg();
			c.setCat1(CsvMetrics.OseMetricCat1.task, ProcessorContext.getTaskName(type));
			c.setCat2(CsvMetrics.OseMetricCat2.subtask, cat2);
			c.setM1(CsvMetrics.OseMetric1.nops, getCount());
			c.setM2(CsvMetrics.OseMetric2.avg, avg);
			c.setM3(CsvMetrics.OseMetric3.totMs, tot);
			l.add(c);

			if (abbreviate)
				return l;

			// A minimum of 0 (zero-length operations) or -1 (no data) produces no min row.
			if (getMin() > 0) {
				c = CsvMetrics.createMin();
				c.setCat1(CsvMetrics.OseMetricCat1.task, ProcessorContext.getTaskName(type));
				c.setCat2(CsvMetrics.OseMetricCat2.subtask, cat2);
				c.setM3(CsvMetrics.OseMetric3.minMs, ProcessorMeas.roundDecimals(getMin()));
				l.add(c);
			}

			if (getMax() > 0) {
				c = CsvMetrics.createMax();
				c.setCat1(CsvMetrics.OseMetricCat1.task, ProcessorContext.getTaskName(type));
				c.setCat2(CsvMetrics.OseMetricCat2.subtask, cat2);
				c.setM3(CsvMetrics.OseMetric3.maxMs, ProcessorMeas.roundDecimals(getMax()));
				l.add(c);
			}

            if ( getBudget() > 0 ) {
            	c = CsvMetrics.createConfig();
            	c.setCat1(CsvMetrics.OseMetricCat1.task, ProcessorContext.getTaskName(type));
            	c.setCat2(CsvMetrics.OseMetricCat2.subtask, CsvMetrics.OseMetric1.budget.toString());
            	c.setM1(CsvMetrics.OseMetric1.budget, getBudget());
            	l.add(c);
            }

            if ( overBudgetCount.get() > 0 ) {
            	c = CsvMetrics.createCount();
            	c.setCat1(CsvMetrics.OseMetricCat1.task, ProcessorContext.getTaskName(type));
            	c.setCat2(CsvMetrics.OseMetricCat2.subtask, CsvMetrics.OseMetric1.overbudget.toString());
            	c.setM1(CsvMetrics.OseMetric1.overbudget, overBudgetCount.get());
            	l.add(c);
            }

            if ( zeronum.get() > 0 ) {
            	c = CsvMetrics.createCount();
            	c.setCat1(CsvMetrics.OseMetricCat1.task, ProcessorContext.getTaskName(type));
            	c.setCat2(CsvMetrics.OseMetricCat2.subtask, CsvMetrics.OseMetric1.zeroops.toString());
            	c.setM1(CsvMetrics.OseMetric1.zeroops, zeronum.get());
            	l.add(c);
            }

            // Emits the count above the mark, the configured mark as a config row, and the summed
            // time above the mark as a max-type row under hiMs.
            if ( hinum.get() > 0 ) {

            	c = CsvMetrics.createCount();
            	c.setCat1(CsvMetrics.OseMetricCat1.task, ProcessorContext.getTaskName(type));
            	c.setCat2(CsvMetrics.OseMetricCat2.subtask, CsvMetrics.OseMetric1.overhwmark.toString());
            	c.setM1(CsvMetrics.OseMetric1.overhwmark, hinum.get());
            	l.add(c);

            	c = CsvMetrics.createConfig();
            	c.setCat1(CsvMetrics.OseMetricCat1.task, ProcessorContext.getTaskName(type));
            	c.setCat2(CsvMetrics.OseMetricCat2.subtask, CsvMetrics.OseMetric1.hwmark.toString());
            	c.setM1(CsvMetrics.OseMetric1.hwmark, getHiWaterMs());
            	l.add(c);
            	
            	c = CsvMetrics.createMax();
            	c.setCat1(CsvMetrics.OseMetricCat1.task, ProcessorContext.getTaskName(type));
            	c.setCat2(CsvMetrics.OseMetricCat2.subtask, cat2);
            	c.setM3(CsvMetrics.OseMetric3.hiMs, ProcessorMeas.roundDecimals(hitime.get()));
            	l.add(c);
            }
            
			return l;
		}

		@Override
		public String toString() {
			return toString(true);
		}

		/**
		 * With sn true each value is preceded by its metric label and "="; with sn false the task
		 * name leads and the values are bare and comma separated.
		 */
		public String toString(boolean sn) {
			StringBuilder sb = new StringBuilder();
			if (!sn) {
				sb.append(ProcessorContext.getTaskName(type));
				sb.append(",");
			}
			if (sn) {
				sb.append(" ");
				sb.append(CsvMetrics.OseMetric1.nops.toString());
				sb.append("=");
			}
			sb.append(this.getCount());
			sb.append(",");
			
			if (sn) {
				sb.append(" ");
				sb.append(CsvMetrics.OseMetric3.totMs.toString());
				sb.append("=");
			}
			sb.append(getTime());
			sb.append(",");

			if (sn) {
				sb.append(" ");
				sb.append(CsvMetrics.OseMetric3.minMs.toString());
				sb.append("=");
			}
			sb.append(getMin());
			sb.append(",");
			if (sn) {
				sb.append(" ");
				sb.append(CsvMetrics.OseMetric3.maxMs.toString());
				sb.append("=");
			}
			sb.append(getMax());
			sb.append(",");
			if (sn) {
				sb.append(" ");
				sb.append(CsvMetrics.OseMetric2.avg.toString());
				sb.append("=");
			}
			sb.append(ProcessorMeas.roundDecimals(avgTime()));
			sb.append(",");
			// In the bare form the budget and over-budget columns are always written, even with a
			// budget of 0, while the zero-length and high-water columns appear only when non-zero,
			// so the number of columns varies between tasks.
			if (getBudget() > 0 || !sn) {
				if (sn) {
					sb.append(" ");
					sb.append(CsvMetrics.OseMetric1.budget.toString());
					sb.append("=");
				}
				sb.append(getBudget());
				sb.append(",");

				if (sn) {
					sb.append(" ");
					sb.append(CsvMetrics.OseMetric1.overbudget.toString());
					sb.append("=");
				}

				// Appending the AtomicLong writes its current value through its toString.
				sb.append(overBudgetCount);
				sb.append(",");
			}
			if (zeronum.get() > 0) {
				if (sn) {
					sb.append(" ");
					sb.append(CsvMetrics.OseMetric1.zeroops.toString());
					sb.append("=");
				}
				sb.append(zeronum.get());
				sb.append(",");
			}

			if (hinum.get() > 0) {
				if (sn) {
					sb.append(" ");
					sb.append(CsvMetrics.OseMetric1.overhwmark.toString());
					sb.append("=");
				}
				sb.append(hinum.get());
				sb.append(",");

				if (sn) {
					sb.append(" ");
					sb.append(CsvMetrics.OseMetric1.hwmark.toString());
					sb.append("=");
				}
				sb.append(getHiWaterMs());
				sb.append(",");
				long htime = hitime.get();
				if (htime > 0) {
					if (sn) {
						sb.append(" ");
						sb.append(CsvMetrics.OseMetric3.hiMs.toString());
						sb.append("=");
					}
					sb.append(htime);
					sb.append(",");
				}

			}

			return sb.toString();
		}
	}

	/**
	 * Transaction and error counts, kept apart from the per-task timings.
	 */
	private final TransactionCounts counts = new TransactionCounts();
	/**
	 * One aggregate per task type, created on demand by add(int).
	 */
	private final ConcurrentHashMap<Integer,AggregatedTaskMeas> statsmap = new ConcurrentHashMap<Integer, AggregatedTaskMeas>();
	/**
	 * Params per task type as given by the caller; a type with no entry gets null and so has no
	 * budget or high-water tracking.
	 */
	private final Map<Integer,TaskMeasParams> timeLimits;

	public ProcessorMeas(Map<Integer, TaskMeasParams> budgets) {
		super();
		this.timeLimits = budgets;
	}

	/**
	 * Returns the existing aggregate for the type or creates and stores a new one. The separate
	 * get and put are not one atomic step, and every caller shown is a synchronized method of this
	 * object.
	 */
	private AggregatedTaskMeas add(int type) {
		AggregatedTaskMeas oldOne = statsmap.get(new Integer(type));
		if (oldOne != null)
			return oldOne;
		TaskMeasParams limit = timeLimits.get(new Integer(type));
		AggregatedTaskMeas st = new AggregatedTaskMeas(type, limit);
		statsmap.put(new Integer(type), st);
		return st;
	}

	/**
	 * Merges a whole aggregate into the one for the same type, creating it with this object's
	 * params if absent.
	 */
	public synchronized void agg(AggregatedTaskMeas s) {
		AggregatedTaskMeas cur = statsmap.get(s.type);
		if (cur == null) {
			cur = add(s.type);
		}
		cur.add(s);
	}

	/**
	 * Aggregates each transaction in turn under one hold of this object's lock.
	 */
	public synchronized void agg(Collection<TransactionMeas> l) {
		for (TransactionMeas s : l) {
			agg(s);
		}
	}

	/**
	 * Calculate statistics
	 *
	 */
	public synchronized void agg(TransactionMeas s) {
		for (TransactionMeas.TaskMeas ts : s.statsmap.values()) {
			AggregatedTaskMeas agg_shortTerm = statsmap.get(new Integer(ts.type));
			if (agg_shortTerm == null) {
				agg_shortTerm = add(ts.type);
			}
			agg_shortTerm.add(ts);
		}
	}

	@Override
	public List<String> createConsoleBarNames() {
		List<String> names = new ArrayList<String>();

		names.add("oseMsgRecvProcMsec");
		names.add("oseTranWaitProcMsec");
		names.add("osePrepReqProcMsec");
		names.add("oseMehConnectProcMsec");
		names.add("oseMehReadProcMsec");
		names.add("oseMehSelectProcMsec");
		names.add("oseScoreWaitProcMsec");
		names.add("oseScoreProcMsec");
		names.add("oseMehWriteProcMsec");
		names.add("oseMehCommitProcMsec");
		names.add("osePrepRespProcMsec");
		names.add("oseTranPostProcMsec");
		names.add("oseMsgSendProcMsec");

		return names;
	}

	@Override
	public List<String> createConsoleCountNames() {
		List<String> names = new ArrayList<String>();
		for (AggregatedTaskMeas st : statsmap.values()) {
			names.add(pname(st.type, "ProcCount"));
		}
		names.addAll(counts.createConsoleCountNames());
		return names;
	}

	@Override
	public Map<String, Object> createConsoleMetrics() {
		Map<String, Object> stats = new HashMap<String, Object>();
		for (AggregatedTaskMeas st : statsmap.values()) {
			stats.put(pname(st.type, "ProcCount"), st.doTask.getCount());
			stats.put(pname(st.type, "ProcMsec"), st.doTask.getTime());
		}
		stats.putAll(counts.createConsoleMetrics());
		return stats;
	}

	@Override
	public List<String> createConsoleRateNames() {
		List<String> names = new ArrayList<String>();
		for (AggregatedTaskMeas st : statsmap.values()) {
		}
		return names;
	}

	@Override
	public Map<String, String> getConsoleResourceEntries() {
		Map<String, String> msgs = new HashMap<String, String>();
		return msgs;
	}

	/**
	 * Sum of the async, sync and batch transaction counts.
	 */
	public synchronized int getTranCount() {
		return counts.numAsync.get() + counts.numSync.get() + counts.numBatch.get();
	}

	/**
	 * Returns the same TransactionCounts instance that this object keeps updating.
	 */
	public TransactionCounts getTranCounts() {
		return counts;
	}

	/**
	 * Copies the map into a TreeMap so task types are logged in ascending order after the
	 * transaction counts; the result is the total number of lines reported by logCounts and by
	 * each aggregate.
	 */
	public synchronized int logMeas(Logger l) {
		int count = 0;
		TreeMap<Integer,AggregatedTaskMeas> sorted = new TreeMap<Integer,AggregatedTaskMeas>();
		sorted.putAll(statsmap);
		count += counts.logCounts(l);
		for (AggregatedTaskMeas st : sorted.values()) {
			count += st.logMeas(ProcessorContext.getAlignedTaskName(st.type), l);
		}
		return count;
	}

	/**
	 * Merges the counts first, then folds each of m's aggregates in by type; types new to this
	 * object get their params from this object's timeLimits.
	 */
	public synchronized void merge(ProcessorMeas m) {
		counts.merge(m.counts);
		for (AggregatedTaskMeas a : m.statsmap.values()) {
			agg(a);
		}
	}

	/**
	 * Rounds off the value to 3 decimals.
	 * @param d
	 * @return
	 */
	protected static Double roundDecimals(double d) {
		DecimalFormat twoDForm = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));
		return Double.valueOf(twoDForm.format(d));
	}

	/**
	 * Rounds off the value to 3 decimals.
	 * @param d
	 * @return
	 */
	protected static Double roundDecimals(long d) {
		DecimalFormat twoDForm = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));
		return Double.valueOf(twoDForm.format(d));
	}

	/**
	 * Export the abbreviated task metrics as a list of CSV rows
	 * @return
	 */
	public synchronized List<CsvMetrics.CsvRow> toCSVRowsStatsOnly() {
		List<CsvMetrics.CsvRow> arr = new ArrayList<CsvMetrics.CsvRow>();
		for (AggregatedTaskMeas m : statsmap.values()) {
			List<CsvMetrics.CsvRow> ss = m.toCSVRows(true);
			arr.addAll(ss);
		}
		return arr;

	}
	
	/**
	 * Export metrics as a list of CSV rows
	 * @return
	 */
	public synchronized List<CsvMetrics.CsvRow> toCSVRows() {
		List<CsvMetrics.CsvRow> arr = new ArrayList<CsvMetrics.CsvRow>();
		for (AggregatedTaskMeas m : statsmap.values()) {
			List<CsvMetrics.CsvRow> ss = m.toCSVRows();
			arr.addAll(ss);
		}
		arr.addAll(counts.toCSVRows());
		return arr;
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (AggregatedTaskMeas st : statsmap.values()) {
			sb.append(st.toString());
			sb.append(";");
		}
		return sb.toString();
	}

	/**
	 * The updateCounts methods delegate to counts under this object's lock, so they do not
	 * interleave with aggregation or reporting.
	 */
	public synchronized void updateCounts(long time, Collection<OseErrorContext.OseErrorCodeHistory> ose, Collection<OseErrorContext.IntegerErrorCodeHistory> sql, Collection<OseErrorContext.IntegerErrorCodeHistory> mq) {
		counts.updateCounts(time, ose, sql, mq);
	}

	public synchronized void updateCounts(ProcessorMessage pm) {
		counts.updateCounts(pm);
	}

	/**
	 * The same parser feeds both the general counts and the meh counts.
	 */
	public synchronized void updateCounts(TransactionParser tp, int n) {
		counts.updateCounts(tp, n);
		counts.updateMehCounts(tp);
	}

	public synchronized void updateCounts(long time, ErrorState s) {
		counts.updateCounts(time, s);
	}
}

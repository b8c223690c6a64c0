/*
 * Records wall-clock start and finish times, in milliseconds, for the tasks that process one
 * transaction, keyed by integer task id in a sorted map. A TaskTime holds one start/finish pair,
 * where zero means that end is not recorded. A TaskMeas groups up to six such pairs (connect, task
 * and second task, each with a retry slot), created on demand. Callers start and finish tasks by
 * id, which creates the map entry if absent. The static create method folds a parser's per-segment
 * measurements into several TransactionMeas rollups through addOrMerge.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.VariableSegmentParserMeas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * This is the class for tracking all the processing for a transaction. It has the start
 * and finish timings for the request. 
 */
public class TransactionMeas 
{
	/**
	 * Shared by every instance and by the nested classes for trace output and not-started or
	 * not-finished warnings.
	 */
	protected static final Logger log = Logger.getLogger(TransactionMeas.class);
	
	/**
	 * One timed interval for a task type. A zero start or finish means that end was never set, and
	 * elapsedTime and isStarted depend on this. The atomic fields let isStarted read without
	 * taking the lock.
	 */
	public class TaskTime
	{
		final int type;
		final AtomicLong start = new AtomicLong(0);
		final AtomicLong finish = new AtomicLong(0);
		/**
		 * Creates an unstarted interval; both times stay zero until startTask or finishTask is
		 * called.
		 */
		TaskTime(int i)
		{
			type = i;
		}
		
		TaskTime(int i, long s, long f)
		{
			type = i;
			start.set(s);
			finish.set(f);
		}
		
		/**
		 * Copies the current values into new atomics, so later changes to either object do not
		 * affect the other.
		 */
		TaskTime(TaskTime tt)
		{
			this(tt.type, tt.start.get(), tt.finish.get());
		}
		 
		/**
		 * Copies the times but labels the copy with type t; TaskMeas uses this when an entry is
		 * re-keyed under another id.
		 */
		TaskTime(int t, TaskTime tt)
		{
			this(t, tt.start.get(), tt.finish.get());
		}

		/**
		 * Returns finish minus start when both ends are set, otherwise -1. For example, start 1000
		 * and finish 1250 gives 250, while start 1000 and finish 0 gives -1. Warnings are logged
		 * only while SystemContext.TraceErrorHandling is set.
		 */
		synchronized long elapsedTime()
		{
			if (start.get() == 0 && SystemContext.TraceErrorHandling.get())
				log.warn("TaskTime not started "+type+" "+toString());
			if (finish.get() == 0 && SystemContext.TraceErrorHandling.get())
				log.warn("TaskTime not finished  "+type+" "+toString());
				
			if (start.get() == 0 || finish.get() == 0)
				return -1L;
			
			return (finish.get() - start.get());
		}
		
		/**
		 * Overwrites any earlier finish with the current clock, so calling this twice keeps the
		 * later time.
		 */
		synchronized long finishTask()
		{
			finish.set(System.currentTimeMillis());
			return finish.get();
		}
	
		synchronized long finishTask(long t)
		{
			finish.set(t);
			return t;
		}
		
		/**
		 * Closes the interval only if it was started and is still open; unstarted intervals stay
		 * at zero and still report -1 from elapsedTime.
		 */
		synchronized void finishTaskIfNecessary()
		{
			if (start.get() != 0 && finish.get() == 0)
				finish.set(System.currentTimeMillis());
		}
		
		public boolean isEmpty()
		{
			return ! isStarted();
		}
		
		/**
		 * Started means a nonzero start, whether or not a finish has been set.
		 */
		public boolean isStarted()
		{
			return start.get() != 0;
		}
		
		/**
		 * Only the first call records the clock; later calls return the original start, so a
		 * repeated start does not shorten the interval. The timed overload below always
		 * overwrites.
		 */
		synchronized long startTask()
		{
			if (start.get() == 0)
				start.set(System.currentTimeMillis());
			return start.get();
		}
		
		synchronized long startTask(long time)
		{
			start.set(time);
			return time;
		}
		
		/**
		 * Renders as name(start, finish), using the ProcessorContext name for the type.
		 */
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(ProcessorContext.getTaskName(type));
			sb.append("("+start.get());
			sb.append(", "+finish.get()+")");
			return sb.toString();
		}
	}
	
	/**
	 * Holds the intervals for one task id. Each of the six slots stays null until a constructor or
	 * getTask creates it, and every slot carries the same type as the TaskMeas.
	 */
	public class TaskMeas
	{
		int type;
		TaskTime doConnect = null;
		TaskTime doConnectRetry = null;
		TaskTime doTask = null;
		TaskTime doTaskRetry = null;
		TaskTime doTask2 = null;
		TaskTime doTask2Retry = null;

		public TaskMeas(int t)
		{
			type = t;
		}

		/**
		 * Pre-fills only the main task slot with the given start and finish.
		 */
		TaskMeas(int t, long s, long f)
		{
			doTask = new TaskTime(t, s, f);
			type = t;
		}

		/**
		 * Deep copy: each non-null slot becomes a fresh TaskTime, and null slots stay null.
		 */
		TaskMeas(TaskMeas tm)
		{
			if (tm.doConnect != null)
				doConnect = new TaskTime(tm.doConnect);
			if (tm.doConnectRetry != null)
				doConnectRetry = new TaskTime(tm.doConnectRetry);
			if (tm.doTask != null)
				doTask = new TaskTime(tm.doTask);
			if (tm.doTaskRetry != null)
				doTaskRetry = new TaskTime(tm.doTaskRetry);
			if (tm.doTask2 != null)
				doTask2 = new TaskTime(tm.doTask2);
			if (tm.doTask2Retry != null)
				doTask2Retry = new TaskTime(tm.doTask2Retry);

			type = tm.type;
		}
		
		/**
		 * Like the copy constructor, but relabels the TaskMeas and every slot with t; addOrMerge
		 * uses this to store an entry under a new key.
		 */
		TaskMeas(int t, TaskMeas tm)
		{
			if (tm.doConnect != null)
				doConnect = new TaskTime(t, tm.doConnect);
			if (tm.doConnectRetry != null)
				doConnectRetry = new TaskTime(t, tm.doConnectRetry);
			if (tm.doTask != null)
				doTask = new TaskTime(t, tm.doTask);
			if (tm.doTaskRetry != null)
				doTaskRetry = new TaskTime(t, tm.doTaskRetry);
			if (tm.doTask2 != null)
				doTask2 = new TaskTime(t, tm.doTask2);
			if (tm.doTask2Retry != null)
				doTask2Retry = new TaskTime(t, tm.doTask2Retry);

			type = t;
		}

		/**
		 * Fills exactly one of the four non-connect slots. For example, isretry true and istask2
		 * false sets doTaskRetry.
		 */
		TaskMeas(int t, long s, long f, boolean isretry, boolean istask2)
		{
			if (isretry)
			{
				if (istask2)
					doTask2Retry = new TaskTime(t, s, f);
				else
					doTaskRetry = new TaskTime(t, s, f);
			}
			else
			{
				if (istask2)
					doTask2 = new TaskTime(t, s, f);
				else
					doTask = new TaskTime(t, s, f);
			}
			
			type = t;
		}
		
		/**
		 * Copies only slots that are still null here, so existing slots win even if tm holds newer
		 * times. The TaskTime objects themselves are shared with tm, not copied, and type is left
		 * unchanged.
		 */
		public synchronized void merge(TaskMeas tm)
		{
			if (doConnect == null)
				doConnect = tm.doConnect;
			if (doConnectRetry == null)
				doConnectRetry = tm.doConnectRetry;
			if (doTask == null)
				doTask = tm.doTask;
			if (doTaskRetry == null)
				doTaskRetry = tm.doTaskRetry;
			if (doTask2 == null)
				doTask2 = tm.doTask2;
			if (doTask2Retry == null)
				doTask2Retry = tm.doTask2Retry;
		}
		
		/**
		 * Returns the slot the flags select, creating an unstarted TaskTime of this type if it is
		 * null. isconnect is tested before istask2, so (false, true, true) still yields doConnect,
		 * while (false, false, true) yields doTask2.
		 */
		public synchronized TaskTime getTask(boolean isretry, boolean isconnect, boolean istask2)
		{
			TaskTime useTaskTime = null;
			if (isretry)
			{
				if (isconnect)
				{
					if (doConnectRetry == null)
						doConnectRetry = new TaskTime(type);
					useTaskTime = doConnectRetry;
				}
				else if (istask2)
				{
					if (doTask2Retry == null)
						doTask2Retry = new TaskTime(type);
					useTaskTime = doTask2Retry;
				}
				else
				{
					if (doTaskRetry == null)
						doTaskRetry = new TaskTime(type);
					useTaskTime = doTaskRetry;
				}
			}
			else
			{
				if (isconnect)
				{
					if (doConnect == null)
						doConnect = new TaskTime(type);
					useTaskTime = doConnect;
				}
				else if (istask2)
				{
					if (doTask2 == null)
						doTask2 = new TaskTime(type);
					useTaskTime = doTask2;
				}
				else
				{
					if (doTask == null)
						doTask = new TaskTime(type);
					useTaskTime = doTask;
				}
			}
			return useTaskTime;
		}
		
		/**
		 * Stamps the current time as finish on every existing slot, overwriting earlier finishes,
		 * including slots that were never started.
		 */
		synchronized void finishAll()
		{
			if (doConnect != null)
				doConnect.finishTask();
			if (doConnectRetry != null)
				doConnectRetry.finishTask();
			if (doTask != null)
				doTask.finishTask();
			if (doTaskRetry != null)
				doTaskRetry.finishTask();
			if (doTask2 != null)
				doTask2.finishTask();
			if (doTask2Retry != null)
				doTask2Retry.finishTask();
		}


		/**
		 * True when every slot is null or unstarted; a slot with only a finish time still counts
		 * as empty.
		 */
		public boolean isEmpty()
		{
			return (doConnect == null || doConnect.isEmpty())
					&& (doConnectRetry == null || doConnectRetry.isEmpty())
					&& (doTask == null || doTask.isEmpty())
					&& (doTaskRetry == null || doTaskRetry.isEmpty())
					&& (doTask2 == null || doTask2.isEmpty())
					&& (doTask2Retry == null || doTask2Retry.isEmpty());
		}


		/**
		 * The overloads below act on the task or second-task slot chosen by the flags, creating it
		 * if needed. Finishing a slot that was never started leaves start at 0, so elapsedTime
		 * returns -1.
		 */
		public synchronized long finishTask(boolean isretry, boolean istask2, long timenow)
		{
			return getTask(isretry, false, istask2).finishTask(timenow);
		}


		public synchronized long startTask(boolean isretry, boolean istask2, long timenow)
		{
			return getTask(isretry, false, istask2).startTask(timenow);
		}


		public synchronized long finishTask(boolean isretry, boolean istask2)
		{
			return getTask(isretry, false, istask2).finishTask();
		}
		
		/**
		 * Acts on a connect slot only; the second-task flag does not apply to connects.
		 */
		public synchronized void finishTaskConnect(boolean isretry)
		{
			getTask(isretry, true, false).finishTask();
		}

		public synchronized long startTask(boolean isretry, boolean istask2)
		{
			return getTask(isretry, false, istask2).startTask();
		}
		
		public synchronized void startTaskConnect(boolean isRetry)
		{
			getTask(isRetry, true, false).startTask();
		}

		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			if (doConnect != null)
				sb.append(" doConnect="+doConnect.toString());
			if (doConnectRetry != null)
				sb.append(" doConnectRetry="+doConnectRetry.toString());
			if (doTask != null)
				sb.append(" doTask="+doTask.toString());
			if (doTaskRetry != null)
				sb.append(" doTaskRetry="+doTaskRetry.toString());
			if (doTask2 != null)
				sb.append(" doTask2="+doTask2.toString());
			if (doTask2Retry != null)
				sb.append(" doTask2Retry="+doTask2Retry.toString());
			return sb.toString();
		}

		/**
		 * Unlike finishAll, this closes only intervals that are started and still open.
		 */
		synchronized void finishTasksIfNecessary()
		{
			if (doConnect != null)
				doConnect.finishTaskIfNecessary();
			if (doConnectRetry != null)
				doConnectRetry.finishTaskIfNecessary();
			if (doTask != null)
				doTask.finishTaskIfNecessary();
			if (doTaskRetry != null)
				doTaskRetry.finishTaskIfNecessary();
			if (doTask2 != null)
				doTask2.finishTaskIfNecessary();
			if (doTask2Retry != null)
				doTask2Retry.finishTaskIfNecessary();
		}
	}
	
	/**
	 * The constructor is private, so this and create(TransactionParser, ...) are the ways to
	 * obtain an instance.
	 */
	public static TransactionMeas create()
	{
		TransactionMeas s = new TransactionMeas();
		return s;
	}

	/**
	 * Adds one segment operation's TaskMeas to the rollups through addOrMerge, so the first
	 * measurement per key fills each slot. isMRS holds only when the segment reports multi-segment
	 * access and honorMRS is set. Under MRS, perSegType is keyed by curtaskid instead of the type
	 * id, and the perTran, perSeg and per-org segment rollups are skipped.
	 */
	private static void addStats(VariableSegmentParserMeas vsp, boolean honorMRS, int orgid, TaskMeas curtask, int curtaskid, int curtasktypeid, int segtotaltaskid, TransactionMeas perOrg, TransactionMeas perSeg, TransactionMeas perSegType, TransactionMeas perTran, boolean measPerOrg, boolean EnableMeasPerSeg, boolean EnableMeasPerSegType)
	{
		boolean isMRS = vsp.isMultiSegmentAccess() && honorMRS;
		if (EnableMeasPerSegType)
		{
			if (isMRS)
			{
				perSegType.addOrMerge(curtaskid, curtask);
			}
			else
				perSegType.addOrMerge(curtasktypeid, curtask);
		}
		
		if (EnableMeasPerSeg && !isMRS)
		{
			perTran.addOrMerge(segtotaltaskid, curtask);
			perSeg.addOrMerge(ProcessorContext.segId(curtaskid, vsp.index), curtask);
		}
		
		// Per-org keys are built by ProcessorContext from the task id and orgid. Per-org type
		// entries also go to perSegType, and per-org segment entries go to perOrg.
		if (measPerOrg)
		{
			if (EnableMeasPerSegType)
			{
				if (isMRS)
					perSegType.addOrMerge(ProcessorContext.tranOrgId(curtaskid, orgid), curtask);
				else
					perSegType.addOrMerge(ProcessorContext.tranOrgId(curtasktypeid, orgid), curtask);
			}
			
			if (EnableMeasPerSeg && !isMRS)
				perOrg.addOrMerge(ProcessorContext.segOrgId(curtaskid, vsp.index, orgid), curtask);
		}
	}
	
	/**
	 * This creates the tran stats for the transaction parser to track per segment and org statistics.
	 */
	public static List<TransactionMeas> create(TransactionParser tp, boolean enableMeasPerOrgV, boolean enableMeasPerOrgZ, boolean enableMeasPerOrgL, boolean EnableMeasPerSeg, boolean EnableMeasPerSegType)
	{
		// Result order is perSeg, then perOrg, then a perTran and a perSegType pair for each
		// non-null segment, in parser order; a null parser gives an empty list.
		List<TransactionMeas> l = new ArrayList<TransactionMeas>();
		if (tp == null)
			return l;
		
		TransactionMeas perSeg = new TransactionMeas();
		l.add(perSeg);
		TransactionMeas perOrg = new TransactionMeas();
		l.add(perOrg);
		// Carried across iterations, so a segment that is neither Z, V nor L keeps the previous
		// segment's setting.
		boolean measPerOrg = false;

		for (VariableSegmentParserMeas vsp : tp.getMeas())
		{
			if (vsp == null)
				continue;

			if (log.isTraceEnabled())
				log.trace("working on vsp="+vsp.toString());

			TaskMeas curtask;
			// A new perTran and perSegType are made for each segment, while perSeg and perOrg are
			// shared by all segments.
			TransactionMeas perTran = new TransactionMeas();
			l.add(perTran);
			TransactionMeas perSegType = new TransactionMeas();
			l.add(perSegType);
			
			if (vsp.isZ00Segment())
				measPerOrg = enableMeasPerOrgZ;
			else if (vsp.isV00Segment())
				measPerOrg = enableMeasPerOrgV;
			else if (vsp.isL00Segment())
				measPerOrg = enableMeasPerOrgL;
			
			int orgid = tp.getOrgIdForTransaction();
			
			// Each block below handles one operation kind and iteration, and is skipped when the
			// measurement is absent or never started. segtotaltaskid is the fixed perTran key for
			// that block. Reads, selects and counts pass honorMRS as true.
			curtask = vsp.getRead(Constants.OseIteration.ITERATION0);
			if (curtask != null && ! curtask.isEmpty())
			{
				int segtotaltaskid = 31400000;
				int curtaskid = vsp.getReadId(Constants.OseIteration.ITERATION0);
				int curtasktypeid = vsp.getReadIdType(Constants.OseIteration.ITERATION0);
				addStats(vsp, true, orgid, curtask, curtaskid, curtasktypeid, segtotaltaskid, perOrg, perSeg, perSegType, perTran, measPerOrg, EnableMeasPerSeg, EnableMeasPerSegType);
			}

			curtask = vsp.getRead(Constants.OseIteration.RESOLVEKEYS);
			if (curtask != null && ! curtask.isEmpty())
			{
				int segtotaltaskid = 51400000;
				int curtaskid = vsp.getReadId(Constants.OseIteration.RESOLVEKEYS);
				int curtasktypeid = vsp.getReadIdType(Constants.OseIteration.RESOLVEKEYS);
				addStats(vsp, true, orgid, curtask, curtaskid, curtasktypeid, segtotaltaskid, perOrg, perSeg, perSegType, perTran, measPerOrg, EnableMeasPerSeg, EnableMeasPerSegType);
			}

			curtask = vsp.getInsert(Constants.OseIteration.ITERATION0);
			if (curtask != null && ! curtask.isEmpty())
			{
				int segtotaltaskid = 32400000;
				int curtaskid = vsp.getInsertId(Constants.OseIteration.ITERATION0);
				int curtasktypeid = vsp.getInsertIdType(Constants.OseIteration.ITERATION0);
				// Inserts pass honorMRS as false, so they are always counted per segment, even for
				// multi-segment access.
				addStats(vsp, false, orgid, curtask, curtaskid, curtasktypeid, segtotaltaskid, perOrg, perSeg, perSegType, perTran, measPerOrg, EnableMeasPerSeg, EnableMeasPerSegType);
			}
			
			curtask = vsp.getInsert(Constants.OseIteration.RESOLVEKEYS);
			if (curtask != null && ! curtask.isEmpty())
			{
				int segtotaltaskid = 52400000;
				int curtaskid = vsp.getInsertId(Constants.OseIteration.RESOLVEKEYS);
				int curtasktypeid = vsp.getInsertIdType(Constants.OseIteration.RESOLVEKEYS);
				addStats(vsp, false, orgid, curtask, curtaskid, curtasktypeid, segtotaltaskid, perOrg, perSeg, perSegType, perTran, measPerOrg, EnableMeasPerSeg, EnableMeasPerSegType);
			}
			
			curtask = vsp.getSelect(Constants.OseIteration.ITERATION0);
			if (curtask != null && ! curtask.isEmpty())
			{
				int segtotaltaskid = 34400000;
				int curtaskid = vsp.getSelectId(Constants.OseIteration.ITERATION0);
				int curtasktypeid = vsp.getSelectIdType(Constants.OseIteration.ITERATION0);
				addStats(vsp, true, orgid, curtask, curtaskid, curtasktypeid, segtotaltaskid, perOrg, perSeg, perSegType, perTran, measPerOrg, EnableMeasPerSeg, EnableMeasPerSegType);
			}
			
			curtask = vsp.getSelect(Constants.OseIteration.RESOLVEKEYS);
			if (curtask != null && ! curtask.isEmpty())
			{
				int segtotaltaskid = 54400000;
				int curtaskid = vsp.getSelectId(Constants.OseIteration.RESOLVEKEYS);
				int curtasktypeid = vsp.getSelectIdType(Constants.OseIteration.RESOLVEKEYS);
				addStats(vsp, true, orgid, curtask, curtaskid, curtasktypeid, segtotaltaskid, perOrg, perSeg, perSegType, perTran, measPerOrg, EnableMeasPerSeg, EnableMeasPerSegType);
			}
			
			curtask = vsp.getCount(Constants.OseIteration.ITERATION0);
			if (curtask != null && ! curtask.isEmpty())
			{
				int segtotaltaskid = 35400000;
				int curtaskid = vsp.getCountId(Constants.OseIteration.ITERATION0);
				int curtasktypeid = vsp.getCountIdType(Constants.OseIteration.ITERATION0);
				addStats(vsp, true, orgid, curtask, curtaskid, curtasktypeid, segtotaltaskid, perOrg, perSeg, perSegType, perTran, measPerOrg, EnableMeasPerSeg, EnableMeasPerSegType);
			}

			curtask = vsp.getCount(Constants.OseIteration.RESOLVEKEYS);
			if (curtask != null && ! curtask.isEmpty())
			{
				int segtotaltaskid = 55400000;
				int curtaskid = vsp.getCountId(Constants.OseIteration.RESOLVEKEYS);
				int curtasktypeid = vsp.getCountIdType(Constants.OseIteration.RESOLVEKEYS);
				addStats(vsp, true, orgid, curtask, curtaskid, curtasktypeid, segtotaltaskid, perOrg, perSeg, perSegType, perTran, measPerOrg, EnableMeasPerSeg, EnableMeasPerSegType);
			}
			
			// Write and delete have no iteration variant; like inserts, they pass honorMRS as
			// false.
			curtask = vsp.getWrite();
			if (curtask != null && ! curtask.isEmpty())
			{
				int segtotaltaskid = 71400000;
				int curtaskid = vsp.getWriteId();
				int curtasktypeid = vsp.getWriteIdType();
				addStats(vsp, false, orgid, curtask, curtaskid, curtasktypeid, segtotaltaskid, perOrg, perSeg, perSegType, perTran, measPerOrg, EnableMeasPerSeg, EnableMeasPerSegType);
			}
			
			curtask = vsp.getDelete();
			if (curtask != null && ! curtask.isEmpty())
			{
				int segtotaltaskid = 72400000;
				int curtaskid = vsp.getDeleteId();
				int curtasktypeid = vsp.getDeleteIdType();
				addStats(vsp, false, orgid, curtask, curtaskid, curtasktypeid, segtotaltaskid, perOrg, perSeg, perSegType, perTran, measPerOrg, EnableMeasPerSeg, EnableMeasPerSegType);
			}
		}
		return l;
	}

	/**
	 * Maps task id to its TaskMeas, one entry per id. TreeMap keeps toString output in ascending
	 * id order.
	 */
	Map<Integer, TaskMeas> statsmap = new TreeMap<Integer, TaskMeas>();
	
	private TransactionMeas()
	{
	}
	
	public synchronized TaskMeas add(int type)
	{
		TaskMeas st = new TaskMeas(type);
		add(st);
		return st;
	}
	
	public synchronized TaskMeas add(int type, long s, long f)
	{
		TaskMeas st = new TaskMeas(type, s, f);
		add(st);
		return st;
	}

	public synchronized TaskMeas add(int type, long s, long f, boolean isRetry, boolean isReprep)
	{
		TaskMeas st = new TaskMeas(type, s, f, isRetry, isReprep);
		add(st);
		return st;
	}

	/**
	 * Replaces any existing entry with the same type and drops its times, which is why callers
	 * check get first.
	 */
	private synchronized void add(TaskMeas tm) {
		statsmap.put(new Integer(tm.type), tm);
	}
	
	/**
	 * For an existing id, merge fills only its empty slots; otherwise a relabeled deep copy is
	 * stored under t. For example, adding id 5 twice copies on the first call and merges on the
	 * second.
	 */
	public synchronized void addOrMerge(int t, TaskMeas tm)
	{
		TaskMeas tmo = this.get(t);
		if (tmo != null)
		{
			tmo.merge(tm);
			return;
		}
		
		add(new TaskMeas(t, tm));
	}
	
	/**
	 * Merges each entry of another TransactionMeas under the same id it has there.
	 */
	public synchronized void addOrMerge(TransactionMeas tm)
	{
		for (TaskMeas tsk : tm.statsmap.values())
		{
			addOrMerge(tsk.type, tsk);
		}
	}
	
	public synchronized void finishAll()
	{
		for (TaskMeas meas : statsmap.values())
		{
			meas.finishAll();
		}
	}
	
	private synchronized long finishTask(int t, long ts)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}
		return st.finishTask(false, false, ts);
	}
	
	/**
	 * Each method below looks up the entry, creates an empty one if absent, then acts on the
	 * chosen slot.
	 */
	public synchronized long finishTask(int t)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}
		return st.finishTask(false, false);
	}
	
	public synchronized long finishTask(int t, boolean isretry, boolean isreprep)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}
		return st.finishTask(isretry, isreprep);
	} 

	public synchronized long finishTask(int t, boolean isretry, boolean isreprep, long timenow)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}
		return st.finishTask(isretry, isreprep, timenow);
	} 

	/**
	 * If the id is absent, the new empty entry has no slots, so nothing is finished.
	 */
	public synchronized void finishTasksIfNecesary(int t)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}

		st.finishTasksIfNecessary(); 
	} 

	/**
	 * Only entries that ProcessorContext classifies as database tasks are closed; the others stay
	 * open.
	 */
	public synchronized void finishDatabaseTasksIfNecesary()
	{
		for (TaskMeas meas : statsmap.values())
		{
			if (ProcessorContext.isDatabaseTask(meas.type))
				meas.finishTasksIfNecessary();
		}
	} 

	public synchronized void finishConnect(int t, boolean isretry)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}
		st.finishTaskConnect(isretry);
	}
	
	public synchronized TaskMeas get(int task)
	{
		return statsmap.get(new Integer(task));
	}
	
	/**
	 * Like get, but creates an empty entry when the id is missing, so it never returns null.
	 */
	public synchronized TaskMeas getAndAddTaskMeas(int task)
	{
		TaskMeas tm = statsmap.get(new Integer(task));
		if (tm == null)
		{
			tm = add(task);
		}
		
		return tm;
	}
	
	/**
	 * startTask without a time keeps the first start; the timestamped overloads overwrite it.
	 */
	public synchronized long startTask(int t)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}
		return st.startTask(false, false);
	} 
	
	public synchronized long startTask(int t, boolean isretry, boolean isreprep)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}
		return st.startTask(isretry, isreprep);
	} 

	public synchronized long startTask(int t, boolean isretry, boolean isreprep, long ts)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}
		return st.startTask(isretry, isreprep, ts);
	} 
	
	public synchronized long startTask(int t, long ts)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}
		return st.startTask(false, false, ts);
	} 

	public synchronized void startConnect(int t, boolean isretry)
	{
		TaskMeas st = get(t);
		if (st == null)
		{
			st = add(t);
		}
		st.startTaskConnect(isretry);
	}
	/**
	 * Not synchronized; each entry is written as "id slots, ", which leaves a trailing separator.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Integer k : statsmap.keySet())
		{
			sb.append(k.toString()+" "+statsmap.get(k).toString()+", ");
		}
		return sb.toString();
	}
}

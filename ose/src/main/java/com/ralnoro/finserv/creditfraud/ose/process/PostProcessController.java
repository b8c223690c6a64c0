/*
 * Receives processed transactions from its input queue, records their measurements into buckets,
 * and fans each one out to downstream queues grouped into alert, data-log, obde and data-sum maps.
 * The run loop makes two passes over each drain. The first pass updates each message, aggregates
 * its end-to-end and per-segment measurements and gives it a new measurement object. The second
 * pass calls PostProcessMessage once per queue group, which hands a role-specific copy from
 * copyAndPrepareMessage and copyData to the first qualifying queue. The measurement context _meas
 * is shared by getLatestBucket and by the blocking put loop, which marks intervals while it waits.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionConstants;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class PostProcessController extends PostProcessor {
	private static final Logger log = Logger.getLogger(PostProcessController.class);
	/**
	 * Measurement context holding the bucket sequence; getLatestBucket stores finished buckets
	 * into it and reads the current one back.
	 */
	private final ProcessorMeasContext _meas;
	/**
	 * The four maps come from the caller and only their values are iterated here, in whatever
	 * order the values iterator yields, so that order decides which qualifying queue receives a
	 * copy.
	 */
	private final ConcurrentHashMap<Integer,PostProcessQueue> alertQueues;
	private final ConcurrentHashMap<Integer,PostProcessQueue> dataLogQueues;
	private final ConcurrentHashMap<Integer,PostProcessQueue> obdeQueues;
	private final ConcurrentHashMap<Integer,PostProcessQueue> dataSumQueues;
	
	public PostProcessController(PostProcessQueue inQ, ArrayBlockingQueue<TransactionMeas> postProcMeas, ErrorHandler eh, ProcessorMeasContext meas,
			ConcurrentHashMap<Integer,PostProcessQueue> alerts,
			ConcurrentHashMap<Integer,PostProcessQueue> dataLogs,
			ConcurrentHashMap<Integer,PostProcessQueue> obdes,
			ConcurrentHashMap<Integer,PostProcessQueue> dataSums) {
		// The controller takes its name from the primary task name of its own input queue.
		super(inQ.getPrimaryTaskName(), inQ, postProcMeas, eh);
		alertQueues=alerts;
		dataLogQueues=dataLogs;
		obdeQueues=obdes;
		dataSumQueues=dataSums;
		_meas=meas;
	}

	/**
	 * Builds a new ProcessorMessage that shares the transaction context but carries a parser
	 * copied for the destination role, an OseMessage rebuilt from that copy's bytes, and the
	 * supplied measurement object. A null input yields null; a missing parser or missing bytes
	 * leave the matching fields null instead of failing.
	 */
	private static ProcessorMessage copyData(TransactionConstants.ROLE dest, ProcessorMessage pm, TransactionMeas meas, boolean traceIt) throws OseCodedException {
		if (pm==null) return null;
		TransactionParser orig = pm.getParser();
		TransactionParser copy = null;
		if (orig!=null) {
			copy = orig.copy(dest);
		}
		OseMessage msgcopy = null;
		if (copy!=null) {
			byte[] msbbytes = copy.getMessage();
			if (msbbytes!=null)
				msgcopy = new OseMessage(msbbytes);
		}
		ProcessorMessage pmcopy = new ProcessorMessage(pm.tctx, meas , copy, msgcopy);
		if (traceIt) {
			TransactionParser postparser = copy;
			// When tracing, the original and copied segments are logged one after the other so the
			// role-specific differences can be compared.
			TraceHelper.traceSegments(log, orig, " orig     ");
			TraceHelper.traceSegments(log, postparser, " copy for "+dest.toString());
		}
		return pmcopy;
	}
	/**
	 * Picks the destination role from the queue's primary task type, testing alert, data log, data
	 * sum and obde in that order so the first match wins. It then copies the message with a new
	 * TransactionMeas, so each downstream copy is measured independently.
	 */
	public ProcessorMessage copyAndPrepareMessage(ProcessorMessage pm, int primaryType, boolean traceIt) throws OseCodedException {
		if (pm == null)
			return null;
		TransactionMeas meas = TransactionMeas.create();
		TransactionConstants.ROLE taskrole = null;
		if (ProcessorContext.isAlertTask(primaryType)) {
			taskrole = TransactionConstants.ROLE.R_PP_AGS;
		} else if (ProcessorContext.isDataLogTask(primaryType)) {
			taskrole = TransactionConstants.ROLE.R_PP_LOGE;
		} else if  (ProcessorContext.isDataSumTask(primaryType)) {
			taskrole = TransactionConstants.ROLE.R_PP_SUM;
		} else if  (ProcessorContext.isObdeTask(primaryType)) {
			taskrole = TransactionConstants.ROLE.R_PP_OBDE;
		}
		ProcessorMessage prepared = copyData(taskrole, pm, meas, traceIt);
		return prepared;
	}

	@Override
	public Logger getLog() {
		return log;
	}
	

	/**
	 * For a message that could not be handed to queue q: counts an output drop on the controller's
	 * input queue, reports the drop against q's task id, and closes q's task in the message
	 * measurement.
	 */
	public void handleDropped(PostProcessQueue q, ProcessorMessage pm) {
		_inQueue.incOutputDropped(); // the controllers incoming
		_errH.indicateDropped(q.getPrimaryTaskId());
		pm.getTranMeas().finishTask(q.getPrimaryTaskId());
	}

	/**
	 * A successful hand-off is counted twice: as output posted on the controller's input queue and
	 * as input posted on the receiving queue.
	 */
	public void handlePosted(PostProcessQueue q) {
		_inQueue.incOutputPosted(true);// the controllers incoming
		q.incInputPosted();
	}
	/**
	 * Dispatches pm to at most one queue of a group and returns the number posted, 0 or 1. The
	 * group is used only when the task-cache flag for baseTask is true, or the flag for
	 * backupBaseTask is true when that id is positive; a null flag counts as false.
	 */
	public int PostProcessMessage(int baseTask, int backupBaseTask, ProcessorMessage pm, ConcurrentHashMap<Integer,PostProcessQueue> queuesOfType) {
		TransactionParser pmmparser = pm.getParser();
		Boolean primary = pm.getTranContext().taskCache.getBoolVal(baseTask);
		Boolean backup  = new Boolean(false); ;
		boolean forceQualify = false;
		if (backupBaseTask > 0)
			backup = pm.getTranContext().taskCache.getBoolVal(backupBaseTask);
		if( 	((primary!=null && primary==true) ||
				(backup!=null && backup==true)
			)) {
			// Tracing stays on when the transaction is a trace instance and post-processing
			// tracing is enabled, or when trace logging is on; otherwise per-instance tracing is
			// switched off for this message.
			boolean traceIt = (pm.tctx.isTraceInstance() && SystemContext.TracePostProc.get() ) || log.isTraceEnabled();
			if (!traceIt)
				pm.stopTracingInstance();
			// the first queue that qualifies gets a copy of the message
			Iterator<PostProcessQueue> qiter = queuesOfType.values().iterator();
			int postCount=0;
				
			ProcessorMessage copy=null;
			while(qiter.hasNext() ) {
				PostProcessQueue q = qiter.next() ;
				// special case for the controller task it is in its own grouping
				// of queues but we just watch those hence we need to bypass it
				if (ProcessorContext.isPostProcesControllerTask(q.getPrimaryTaskId()))
					continue;
				TransactionContext tCtx = pm.getTranContext();
				// An application ping is never posted; because the check is inside the loop, the
				// not-posted counter rises once for each non-controller queue visited.
				if (tCtx != null && tCtx.isAppPing.get()) {
					if (tCtx.isTraceInstance() || traceIt)
						TraceHelper.traceSegments(log, pm.getParser(), "    app ping ");
					this._inQueue.notPostedDueToAppPing.incrementAndGet();
					continue;
				}
				if (traceIt) {
					TraceHelper.traceHeading(log, "STEP  9: PPController qualifing -----", q.toString());
				}
				// now ask the queue if it can take it
				boolean qualifies = q.qualify(pm);
				if (qualifies==false) {
					// Only the last non-qualifying queue's force flag survives, and it decides
					// below whether an undelivered message is warned about.
					forceQualify = q.getForceQualify();
					if (traceIt) TraceHelper.trace(log, " not qualify ", q.toString());
					continue;
				}
				if (traceIt) TraceHelper.trace(log, "   qualifies ", q.toString());
				try {
					// A coded exception goes to handleError and leaves copy null, so the message
					// is then logged as an unknown type and not posted.
					copy = copyAndPrepareMessage(pm, q.getPrimaryTaskId(), traceIt);
				} catch (OseCodedException ex) {
					this.handleError("copyAndPrepareMessage for queue "+q.toString(), ex, pm.tctx, traceIt );
				}				
				if (copy == null) {
					log.error(" unknown type "+q.toString());
				} else {
					try {
						boolean putok = false;
						// Retries the timed put until it succeeds or the thread is interrupted,
						// marking the measurement interval between attempts so buckets keep
						// rolling while the downstream queue is full.
						while (!putok && !Thread.currentThread().isInterrupted()) {
							putok = q.putPostProcessWithTimeout( copy);
							_meas.markIntervalIfNecessary();
						}
						handlePosted(q);
						postCount++;
						// The copy's own measurement starts timing the queue's wait task.
						copy.getTranMeas().startTask(q.getWaitTaskId());
						if (traceIt)
							TraceHelper.trace(log, "   posted to ", 
									q.toString());
					} catch (InterruptedException ie) {
						traceInterruptedException(log, ie);
					}
				}
			// once a queue qualifies no further queue of this type is tried
			break;
			} // while

			// When no queue took the message and the last rejecting queue demanded qualification,
			// a throttled 8002 warning names the base task.
			if (postCount==0) {
				if (forceQualify) {
					if (pm.isTraceInstance()) {
						TraceHelper.traceSegments(log, pmmparser, "NONE qualify ");
					}
					this._errH._errCtx.throttleWarn(log, "8002", ProcessorContext.getTaskName(baseTask));
				}
			}
			return postCount;
			}
        return 0;	
	}

	/**
	 * Caps a measurement drain at twenty times the input queue's max drain, e.g. 50 gives 1000; a
	 * result of zero or less makes run drain the whole measurement queue.
	 */
	public int getMaxMeasDrain() {
		int maxdrain = this._inQueue.getMaxDrain();
		return maxdrain*20;
	}
	/**
	 * A non-empty bucket passed in is stored before the interval check, and whichever bucket is
	 * latest afterwards is returned, possibly the same one.
	 */
	public ProcessorMeasBucketed getLatestBucket(ProcessorMeasBucketed lbucket) {
		// store the passed bucket if it has data, then fetch the latest one
		if (lbucket!=null && !lbucket.isEmpty()) {
			_meas.putLatestBucket(lbucket);
		}
		_meas.markIntervalIfNecessary();
		ProcessorMeasBucketed latestbucket = _meas.getLatestBucket();
		return latestbucket;
	}

	@Override
	public void run() {
		try {
			// State is started and marked complete before looping; the finally block returns it to
			// init and calls doneRunning however the loop ends.
			getPrimaryState().start();
			getPrimaryState().startComplete();
			Collection<TransactionMeas> measdrain = new ArrayList<TransactionMeas>();
			Collection<ProcessorMessage> drain = new ArrayList<ProcessorMessage>();	 
			ProcessorMeasBucketed curbucket=null;
			running("pausing for "+_inQueue.getPauseMs()+"ms betweeen drains");
			boolean enablemeas=true;
			boolean enablemeasPerTran=false;
			while(!Thread.currentThread().isInterrupted()) {
				// Refreshed on every iteration so measurements land in the current interval's
				// bucket; the enable flags are re-read too, so changes apply from the next drain.
				curbucket = getLatestBucket(curbucket);
				enablemeas = SystemContext.getEnableMeas();
				enablemeasPerTran = SystemContext.LogPerfDataPerTran.get();
				measdrain.clear();
				drain.clear();
				int maxmeasdrain = getMaxMeasDrain();
				int measnum=0;
				if (maxmeasdrain>0) {
					// Measurement records from the other post-processors are aggregated under a
					// fixed key only when measurement is enabled; otherwise they are drained and
					// discarded.
					measnum = _ppMeas.drainTo(measdrain, maxmeasdrain);
				} else {
					measnum = _ppMeas.drainTo(measdrain);
				}
				if (measnum>0) {
					if (log.isTraceEnabled()) log.trace("drained .... "+measnum+" items from MEAS queue");
					if (enablemeas)
						curbucket.agg(600000002, measdrain);
				}
				int num = drainTo(drain);
				if (num !=0) {
					if (log.isTraceEnabled()) log.trace("drained .... "+num+" items from main queue");
					Collection<TransactionMeas> measlist = new ArrayList<TransactionMeas>();
					for (ProcessorMessage pm : drain) {
						measlist.clear();
						try {
							// A failure here is throttled and logged, and the message still goes
							// on through measurement and dispatch.
							pm.updateRRR();
						} catch (OseCodedException ex) {
							getErrorContext().throttleError(log, ex, "updateTransactionSegments");
						}
						// end transaction measurements for end to end
						pm.getTranMeas().finishTask(_inQueue.getWaitTaskId());
						pm.tctx.pushDiagContext();
						handleRead();
						curbucket.updateCounts(pm.tctx.listenerTaskId, pm);
						if (enablemeas) {
							measlist.add(pm.getTranMeas());
							// Per-transaction logging happens only when per-tran logging is on and
							// the transaction asked for it, is not sent to alert services, or
							// timed out.
							if (enablemeasPerTran==true && (pm.tctx.logTranMeas.get() ||
									pm.tctx.shouldSendToAgs()==false ||
									pm.tctx.tranTimedOut.get())) {
								_meas.logMeasCurrentEvent(pm.tctx.listenerTaskId, pm);
							}
				
							// Per-segment and per-org measurements are skipped for saffed
							// transactions and for those without a parser; the five task-cache
							// flags choose which breakdowns TransactionMeas.create returns.
							if (!pm.tctx.isSaffed() && !pm.tctx.isSaffedForAsyncResponse() && pm.getParser() != null) {
								// per segment and per org measurements
								boolean measPerSeg = pm.tctx.taskCache.getBoolVal(911000004);
								boolean measPerSegType = pm.tctx.taskCache.getBoolVal(911000003);
								boolean measPerOrgV = pm.tctx.taskCache.getBoolVal(911000005);
								boolean measPerOrgZ = pm.tctx.taskCache.getBoolVal(911000006);
								boolean measPerOrgL = pm.tctx.taskCache.getBoolVal(911000007);
								List <TransactionMeas> segMeas=TransactionMeas.create(pm.getParser(), measPerOrgV, measPerOrgZ, measPerOrgL, measPerSeg, measPerSegType);
								measlist.addAll(segMeas);
							}
							curbucket.agg(pm.tctx.listenerTaskId, measlist);
						}
						// fresh tran meas for the next stage
						TransactionMeas stats =  TransactionMeas.create();
						// The finished measurement has already been aggregated above, so it is
						// replaced, not reused.
						pm.setTranMeas(stats);
					} // for pm
					// Clears the diagnostic context pushed per message so it does not carry over
					// into the second pass or idle logging.
					NDC.clear();
					Collection<TransactionMeas> ppmeaslist = new ArrayList<TransactionMeas>();
					// Refreshed again because the first pass may have taken long enough for the
					// interval to roll over.
					curbucket = getLatestBucket(curbucket);
					boolean isRejected = false;
					TransactionMeas meas = null;
					// Second pass: each message gets its own controller measurement timing its
					// dispatch, collected into ppmeaslist.
					for (ProcessorMessage pm : drain) {

						pm.tctx.pushDiagContext();
						isRejected=false;
						meas =  TransactionMeas.create();
						ppmeaslist.add(meas);
						// start post processor controller measurements
						meas.startTask(getPPCMeasTaskId());
						
						// Messages without a parser are measured but never dispatched.
						if (pm.getParser() != null) {
							// reject the tran
							if (pm.tctx.shouldSendToAgs()==false) {
								if (pm.tctx.isTraceInstance())
									TraceHelper.trace(log, "    rejected ", toString());
								_inQueue.notPostedDueToAPIReject.incrementAndGet();
								isRejected=true;
							}
							if (!isRejected) {
								// alert services
								PostProcessMessage(
										611000000, 
										612000000,
										pm,
										alertQueues
										);
		
								// obde services
								PostProcessMessage(
										631000000, 
										632000000,
										pm,
										obdeQueues
										);
								// data sum services
								PostProcessMessage(
										641000000, 
										642000000,
										pm,
										dataSumQueues
										);
								
							}
							// runs even if rejected
							// export services
								PostProcessMessage(
										621000000, 
										622000000,
										pm,
										dataLogQueues
										);
						} // end if messages has a parser
						meas.finishTask(getPPCMeasTaskId());
						
					} // for pm
					// end post processor measurements for this message drain
					NDC.clear();
					if (enablemeas)
						curbucket.agg(600000002, ppmeaslist);
				} else {
					try {
		                // With nothing drained the loop sleeps for the input queue's pause; an
		                // interrupt ends the loop.
		                Thread.sleep(_inQueue.getPauseMs());
		            } catch (InterruptedException ex) {
		        		traceInterruptedException(log, ex);
		                break;
		            }
				}
			}
		}
		finally {
			getPrimaryState().init();
			doneRunning();
		}
	}
		
	/**
	 * The controller's measurement task id is its input queue's primary task id.
	 */
	public int getPPCMeasTaskId() {
		return _inQueue.getPrimaryTaskId();
	}
}

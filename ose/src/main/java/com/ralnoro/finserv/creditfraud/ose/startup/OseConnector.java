/*
 * Runs the lifecycle of a scoring connector. start builds a ProcessorContext, validates
 * properties, starts post-processing executors, starts input listeners when startInput is set,
 * starts the scoring controllers, and then schedules a ThreadMonitor; shutdown undoes this through
 * two helper threads whose waits have time limits. start, shutdown, restartOse and every
 * ThreadMonitor run take connectorRunStateLock with tryLock, so none of them waits on another, and
 * a busy lock makes them give up. The lock is reentrant, which lets a failing start, or a monitor
 * that finds a dead critical listener, call shutdown on a thread that already holds it. Executors
 * are kept in per-kind fields and maps keyed by task id, which enable, disable, the monitor and
 * the shutdown threads all walk.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.BaseRunnable;
import com.ralnoro.finserv.creditfraud.ose.BaseThread;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseBaseClass;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.OseThreadFactory;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.process.OseControllerContext;
import com.ralnoro.finserv.creditfraud.ose.process.OseWrapperParams;
import com.ralnoro.finserv.creditfraud.ose.process.PostProcessQueue;
import com.ralnoro.finserv.creditfraud.ose.process.PostProcessQueueParams;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorLoop;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorMeasContext;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorParams;
import com.ralnoro.finserv.creditfraud.ose.process.ScoringInterface;
import com.ralnoro.finserv.creditfraud.ose.process.TaskConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Task ids are plain ints. Per-instance ids are formed by adding a connection's taskTagIndex to a
 * base task: base 611000000 with taskTagIndex 2 gives 611000002. The ProcessorContext tracks
 * enabled state for both base and instance ids.
 */
public class OseConnector 
	extends InitTracer
  	implements Constants, TaskConstants
{
	/**
	 * Runs on a daemon thread started by stopTransactionProcessing, which joins it with a time
	 * limit. The limit only bounds the caller's wait; this thread keeps working after the join
	 * times out.
	 */
	class ShutdownMessageProcessingThread extends BaseThread {
		OseConnector ose = null;
		ProcessorContext ctx = null;
		
		public ShutdownMessageProcessingThread(OseConnector o, ProcessorContext pc) {
			super("TransactionProcessingShutdown");
			ose = o;
			ctx = pc;
		}
		
		@Override
		public void run() {
			// doneRunning sits in finally, so the thread is marked done even if a shutdown step
			// throws.
			try {
				running();
				shutdownMessageProcessing();
			} finally {doneRunning();}
		}
		
		/**
		 * Listeners and processors are paused before anything is stopped. Then the monitor task is
		 * cancelled and its executor shut down, so no further scheduled passes start.
		 * cancel(false) lets a pass already in progress finish instead of interrupting it.
		 */
		void shutdownMessageProcessing() {
			
			if (ctx != null) {
				ctx.logStatus("TransactionProcessingShutdown");
				ctx.pauseTransactionListeners();
				ctx.pauseTransactionProcessors();
			}
			if (appThreadMonitorTask != null) {
				appThreadMonitorTask.cancel(false);
			}
			if (appThreadMonitorExecutor != null) {
				appThreadMonitorExecutor.shutdown();
			}
			if (ctx != null) {
				ctx.stopTransactionListeners();
				ctx.stopTransactionProcessors();
			}
			// After the stop calls, the thread always sleeps the full quiesceTpLimitMs, giving
			// in-flight transactions that long before the listener executors are stopped. An
			// interrupt only cuts the sleep short and is logged.
			StartupParams sp = propHelper.getStartupParams();
			int waitMs = sp.quiesceTpLimitMs;
			String msg = new StringBuilder().append("waiting ").append(waitMs)
					.append("ms for ").append("TransactionProcessing")
							.append(" to finish ").toString();
			log.info(msg);
			try {
				Thread.sleep(waitMs);
			} catch (InterruptedException e) {
				LogHelper.logMessage(log, msg, e);
			}
			// Listener executors are stopped only after the quiesce sleep. Each field is null when
			// that input kind was never started, for example when startInput is false.
			if (asyncListener != null)
				asyncListener.stop();
			if (batchListener != null)
				batchListener.stop();
			if (syncListener != null)
				syncListener.stop();
			
			// Processors are marked fully stopped and the controller context is shut down last,
			// after the listeners have been stopped.
			if (ctx != null) {
				ctx.stopTransactionProcessorsComplete();
				ctx.getOseControllerContext().shutdown();
			}
			if (getTraceInit())
				log.info("OK, done " + msg);

		}
	}

	/**
	 * Like the transaction shutdown thread, runs as a daemon that stopPostProcessing joins with a
	 * time limit.
	 */
	class ShutdownPostProcessingThread extends BaseThread {
		OseConnector ose = null;
		ProcessorContext ctx = null;
		
		public ShutdownPostProcessingThread(OseConnector o, ProcessorContext pc) {
			super("PostProcessingShutdown");
			ose = o;
			ctx = pc;
		}
		
		@Override
		public void run() {
			try {
				running();
				shutdownPostProcessing();
			} finally {doneRunning();}
		}
		
		void shutdownPostProcessing() {
			
			// Waits once, not in a loop. If post processing is unfinished, it sleeps
			// quiescePpLimitMs and checks only after that. If it is still unfinished, it logs
			// queue counts and JVM thread details and carries on with the shutdown anyway.
			StartupParams sp = propHelper.getStartupParams();
			boolean finished = false;
			if (ctx != null && !ctx.isPostProcessingFinished()) {
				int waitMs = sp.quiescePpLimitMs;
				String msg = new StringBuilder().append("waiting for ")
						.append(waitMs).append("ms for ").append("PostProcessing")
						.append(" to finish ").toString();
				log.info(msg);
				try {
					Thread.sleep(waitMs);
				} catch (InterruptedException e) {
					LogHelper.logMessage(log, msg, e);
				}
				if (ctx == null || ctx.isPostProcessingFinished()) {
					finished = true;
					log.info("OK, done " + msg);
				}
			} else {
				finished = true;
			}
			if (finished) {
				log.info("PostProcessing finished");
			} else {
				log.warn("PostProcessing not finished, continuing shutdown anyways ");
				if (ctx != null) {
					ctx.logPpQueueCounts("OseConnector during shutdown ");
				}
				OseBaseClass.jvm.logJVMThreadDetails();
			}
			// Every per-kind executor map is shut down before the controller wait. A null map
			// means that kind was never started, or was disabled at start.
			if (datasumQueue != null) {
				for (OsePostProcessorExecutor es : datasumQueue.values()) {
					es.shutdown();
				}
			}
			if (obdeQueue != null) {
				for (OsePostProcessorExecutor es : obdeQueue.values()) {
					es.shutdown();
				}
			}
			if (datalogQueue != null) {
				for (OsePostProcessorExecutor es : datalogQueue.values()) {
					es.shutdown();
				}
			}
			if (alertQueue != null) {
				for (OsePostProcessorExecutor es : alertQueue.values()) {
					es.shutdown();
				}
			}
			if (autosafQueue != null) {
				for (OsePostProcessorExecutor es : autosafQueue.values()) {
					es.shutdown();
				}
			}
			// The controller executors are shut down only after a further
			// quiescePpControllerLimitMs sleep, so they stay up while the per-kind executors
			// drain.
			int waitMs = sp.quiescePpControllerLimitMs;
			String msg = new StringBuilder().append("waiting for ").
					append(waitMs).append("ms for ").append("PostProcessController")
							.append(" to finish ").toString();
			log.info(msg);
			try {
				Thread.sleep(waitMs);
			} catch (InterruptedException e) {
				LogHelper.logMessage(log, msg, e);
			}
			if (autosafQueue != null) {
				for (OsePostProcessorExecutor es : autosafQueue.values()) {
					es.shutdown();
				}
			}
			if (postProcessController != null) {
				for (OsePostProcessorExecutor es : postProcessController.values()) {
					es.shutdown();
				}
			}
			
		}

	}

	/**
	 * Scheduled at a fixed rate by startThreadMonitor. Each pass tries to recover post-processing
	 * executors. When startInput is set, it also checks listener health, throttles or unthrottles
	 * input and output, and retries listeners that are not started.
	 */
	class ThreadMonitor 
		extends BaseRunnable 
	{
		OseConnector ose = null;
		/**
		 * Counts passes. Its value decides which passes unthrottle, and it is reset to 0 once it
		 * goes above 2880.
		 */
		public final AtomicInteger loopCounter = new AtomicInteger(0);
		/**
		 * References taken from the startup params by getProps, null until first fetched. Because
		 * the AtomicInteger object itself is held, a change to its value takes effect on the next
		 * pass.
		 */
		public AtomicInteger unthrotInputFreq = null;
		public AtomicInteger unthrotOutputFreq = null;
		
		public ThreadMonitor(OseConnector c) {
			super("ThreadMonitor");
			ose = c;
		}
		
		/**
		 * Delegates to the connector, which returns the ProcessorContext's error context once one
		 * is stored.
		 */
		@Override
		public OseErrorContextInterface getErrorContext() {
			return ose.getErrorContext();
		}
		
		@Override
		public void run()  {
			// tryLock keeps a pass from waiting on start, shutdown or restartOse; the pass is
			// skipped with a throttled 9100 warning and the next scheduled pass tries again.
			// Exceptions are caught because a scheduled executor suppresses all later runs once a
			// run throws.
			if (!ose.connectorRunStateLock.tryLock()) {
				ose.getErrorContext().throttleWarn(log, "9100", "");
				return;
			}
			try {
				running();
				monitorPostProcessing();
				if (startInput)
					monitorInputProcessing();
				doneRunning();
			} catch (Exception e) {
				log.error("8507", e);
			} finally {
				ose.connectorRunStateLock.unlock();
			}

		}

		/**
		 * Does no input work when the connector is not in the running state or has no
		 * ProcessorContext.
		 */
		void monitorInputProcessing() {
			if (!connectorRunState.isRunning()) {
				log.error("OseConnector is not running ");
				return;
			}
			ProcessorContext ctx = OseConnector.this.getProcessorContext();
			if (ctx == null) {
				log.info("ProcessorContext is not available ");
				return;
			}
			// While output is blocked, input is throttled up to three times, stopping early once
			// throttleInput returns 0. The pass then ends, so listener checks, unthrottling and
			// listener restarts wait until output clears.
			if (ctx.isOutputBlocked()) {
				int tt = ctx.throttleInput("ThreadMonitor", 12);
				if (tt != 0)
					tt = ctx.throttleInput("ThreadMonitor", 12);
				if (tt != 0)
					tt = ctx.throttleInput("ThreadMonitor", 12);
				return;
			}
			// Only listeners that were started are checked; each id selects the matching
			// listener's connection context.
			if (ose.syncListener != null)
				monitorInputProcessor(ctx, 200000000);
			if (ose.asyncListener != null)
				monitorInputProcessor(ctx, 300000000);
			if (ose.batchListener != null)
				monitorInputProcessor(ctx, 400000000);
			
			// Example: with a frequency of 10, input is unthrottled on passes 10, 20, up to 2880.
			// Pass 2881 still uses 2881 in the modulo tests below, and the next pass counts from 1
			// again.
			int loopCount = loopCounter.incrementAndGet();
			if (loopCount > 2880) {
				// roll the iteration counter over
				loopCounter.set(0);
			}
			
			// A frequency of 0 or less turns that unthrottling off, while still letting the
			// listener restart below run.
			if (!connectorRunState.isDead()) {
				if (unthrotInputFreq == null)
					getProps();
				if (unthrotInputFreq != null) {
					int freq = unthrotInputFreq.get();
					if ((freq > 0) && (loopCount % freq == 0))
						ctx.unThrottleInput("ThreadMonitor");
				}
				// Each pass retries starting every enabled input listener that is not yet started.
				// A coded failure, which only a critical task rethrows, is logged with throttling
				// instead of ending the pass.
				try {
					startTransactionProcessingPrivate(ctx);
				} catch (OseCodedException e) {
					ose.getErrorContext().throttleError(log, e, "");
				}
			}
			
			if (!connectorRunState.isDead()) {
				if (unthrotOutputFreq == null)
					getProps();
				if (unthrotOutputFreq != null) {
					int freq = unthrotOutputFreq.get();
					if ((freq > 0) && (loopCount % freq == 0)) {
						int tu = ctx.unThrottleOutput("ThreadMonitor");
						if (tu > 0) {
							getErrorContext().throttleInfo(log, "9114", "");
						}
					}
				}
			}
		}
		
		/**
		 * A dead connection on a critical task shuts down the whole connector from this monitor
		 * thread. shutdown's tryLock succeeds here because the lock is reentrant and this pass
		 * already holds it; the state is then also marked dead with code 9999. A dead non-critical
		 * task only produces a throttled 9998 error on each pass.
		 */
		void monitorInputProcessor(ProcessorContext ctx, int task) {
			ConnectionServerContext csc  = ctx.getConnectionContext(task);
			if (csc.isDead()) {
				if (ctx.isCritical(task)) {
					String msg = " CRITICAL ERROR " +
							ProcessorContext.getTaskName(task) +
							", shutting down";
					String shmsg = ose.shutdown();
					log.fatal(shmsg);
					ose.connectorRunState.dead(new OseCodedException("9999"));
					log.fatal(msg, csc.getState().getDeadReason());
					log.fatal(msg, connectorRunState.getDeadReason());
					log.fatal("SHUTDOWN DUE TO FATAL ERRORS ");
				} else {
					String msg = "Non Critical Error " 
								+ ProcessorContext.getTaskName(task)
								+ "is dead, NOT shutting down";
					csc.throttleError(log, "9998", msg);
				}

			}
		}
		
		/**
		 * Returns the sum of attemptRecovery counts over every post-processing executor map that
		 * exists. Datasum counts are added into the datalog total, which only affects the combined
		 * result.
		 */
		int monitorPostProcessing() {
			if (!connectorRunState.isRunning()) {
				log.error("OseConnector is not running ");
				return 0;
			}
			ProcessorContext ctx = OseConnector.this.getProcessorContext();
			if (ctx == null) {
				log.info("ProcessorContext is not available ");
				return 0;
			}
			int numAlert = 0;
			int numObde = 0;
			int numDataLog = 0;
			int numPpc = 0;
			int numAutoSaf = 0;
			if (postProcessController != null)
				numPpc = recoverOutputProcessing(ctx, postProcessController);
			if (alertQueue != null)
				numAlert = recoverOutputProcessing(ctx, alertQueue);
			if (datalogQueue != null)
				numDataLog = recoverOutputProcessing(ctx, datalogQueue);
			if (obdeQueue != null)
				numObde = recoverOutputProcessing(ctx, obdeQueue);
			if (datasumQueue != null) 
				numDataLog += recoverOutputProcessing(ctx, datasumQueue);
			if (autosafQueue != null)
				numAutoSaf = recoverOutputProcessing(ctx, autosafQueue);
			return (numAlert + numObde + numDataLog + numPpc + numAutoSaf);
		}

		/**
		 * Adds up what each executor's attemptRecovery reports; an empty map gives 0.
		 */
		int recoverOutputProcessing(ProcessorContext ctx, 
				Map<Integer, OsePostProcessorExecutor> ppQs) 
		{
			int count = 0;
			for (OsePostProcessorExecutor ppe : ppQs.values()) {
				count += ppe.attemptRecovery(ctx);
			}
			return count;
		}
		
		/**
		 * Fills only the frequencies that are still null, so repeated calls keep the references
		 * first obtained.
		 */
		public void getProps() {
			if (propHelper != null) {
				if (unthrotInputFreq == null)
					unthrotInputFreq = propHelper.getStartupParams().monitorUnthrottleInputFreq;
				if (unthrotOutputFreq == null)
					unthrotOutputFreq = propHelper.getStartupParams().monitorUnthrottleOutputFreq;
			}
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(super.toString());
			int ilim = 0;
			int olim = 0;
			// A frequency that has not been fetched prints as 0.
			if (unthrotInputFreq != null)
				ilim = unthrotInputFreq.get();
			if (unthrotOutputFreq != null)
				olim = unthrotOutputFreq.get();
			sb.append(" iteration=" + loopCounter.get() + " ifreq=" + ilim + " ofreq=" + olim);
			return sb.toString();

		}
	}
	
	//******************** the following are class level variables ********************
	/** the log4j logger for this class */
	protected static final Logger log = Logger.getLogger(OseConnector.class);

	/**
	 * Set only after a listener of that kind starts successfully. A non-null field is what
	 * isTransactionProcessorStarted treats as started.
	 */
	protected OseListenerExecutor asyncListener = null;
	protected OseListenerExecutor batchListener = null;
	protected OseListenerExecutor syncListener = null;
	
	/**
	 * Controller executors keyed by queue task id; startPPControllerQ replaces the whole map
	 * rather than adding to it.
	 */
	Map<Integer, OsePostProcessorExecutor> postProcessController = 
			new HashMap<Integer, OsePostProcessorExecutor>();
	
	/**
	 * Per-kind executor maps keyed by instance task id (base task plus taskTagIndex). Each is null
	 * until startPostProcessor succeeds for that kind, and isPostProcessorStarted treats any
	 * non-null map, even an empty one, as started.
	 */
	protected Map<Integer, OsePostProcessorExecutor> autosafQueue = null;
	protected Map<Integer, OsePostProcessorExecutor> alertQueue = null;
	protected Map<Integer, OsePostProcessorExecutor> datalogQueue = null;
	protected Map<Integer, OsePostProcessorExecutor> obdeQueue = null;
	protected Map<Integer, OsePostProcessorExecutor> datasumQueue = null;
	
	protected final PropertyHelper propHelper;
	/**
	 * The code treats a false result from start or stop as a refused transition and reports the
	 * current state instead of going on.
	 */
	protected final AtomicState connectorRunState = new AtomicState("OseConnector");
	/**
	 * Taken with tryLock by start, shutdown, restartOse and every ThreadMonitor pass. Being
	 * reentrant, it lets shutdown run on a thread that already holds it.
	 */
	protected ReentrantLock connectorRunStateLock = new ReentrantLock();
	
	/**
	 * Read and written under procContextLock by getProcessorContext and setProcessorContext.
	 */
	private ProcessorContext procContext = null;
	private Object procContextLock = new Object();
	
	/**
	 * Fallback error context, returned by getErrorContext only while no ProcessorContext is
	 * stored.
	 */
	protected OseErrorContext errCtx = new OseErrorContext();
	
	/**
	 * Created by startThreadMonitor and set back to null only by stopThreadMonitor. The shutdown
	 * thread cancels the task and shuts down the executor but leaves both fields set.
	 */
	protected ScheduledExecutorService appThreadMonitorExecutor = null;
	protected ScheduledFuture<?> appThreadMonitorTask = null;
	public final AtomicInteger appThreadMonIterationCount = new AtomicInteger();


	/**
	 * When false, the connector starts no input listeners, skips input property checks and input
	 * monitoring, and reports listener pools only in verbose mode.
	 */
	public final boolean startInput;


	

	public OseConnector(PropertyHelper  p, boolean input) {
		propHelper = p;
		startInput = input;
	}
	
	/** disables the specified OSE, classes and connections 
	 * it is up to the caller to verify that the OSE, class and connection id is valid 
	 * */
	public synchronized String disable(int task, int reason, String who) {
		// With no ProcessorContext yet, returns an error text naming the current run state instead
		// of throwing.
		ProcessorContext pc = getProcessorContext();
		if (pc == null) {
			String msg = new StringBuilder()
				.append("ERROR,    disabling ")
				.append(ProcessorContext.getTaskName(task))
				.append(" ")
				.append(
					"OseConnector is ").append(
					this.connectorRunState.toString()).toString();
			traceInit(log, msg);
			return msg;
		}
		return disable(task, pc, reason, who);
	}		
	
	/**
	 * Task 912000002 stops the thread monitor before the enabled check, so the monitor is stopped
	 * even when that task is already disabled. For the listed primary and secondary output base
	 * tasks, each configured instance id (task plus taskTagIndex) is disabled first and the base
	 * task last.
	 */
	private String disable(int task, ProcessorContext c, int reason, String who) {
		String msg = "   disabling " + ProcessorContext.getTaskName(task);
		if (task == 912000002) {
			stopThreadMonitor();
		} 
		if (!c.isEnabled(task)) {
			return "already disabled, " + ProcessorContext.getTaskName(task);
		}
		if (task == 611000000 
				|| task == 621000000
				|| task == 631000000
				|| task == 641000000
			){
			Map<String, ConnectionParams> mq = propHelper.getPrimaryOutputParams(task);
			if (mq != null) {
				for (String id : mq.keySet()) {
					ConnectionParams p = mq.get(id);
					c.disable(task + p.taskTagIndex, reason, who);
				}
			}
		} else if (task == 612000000
				|| task == 622000000
				|| task == 632000000
				|| task == 642000000
				){
			Map<String, ConnectionParams> mq = propHelper.getSecondaryOutputParams(task);
			if (mq != null) {
				for (String orgKey : mq.keySet()) {
					ConnectionParams p = mq.get(orgKey);
					c.disable(task + p.taskTagIndex, reason, who);
				}
			}
		} 
		c.disable(task, reason, who);
		return "OK, done " + msg;
	}

	/** enables the specified OSE, classes and connections 
	 * it is up to the caller to verify that the OSE, class and connection id is valid 
	 * */
	public synchronized String enable(int task, int reason, String who) {
		// Same guard as disable: with no ProcessorContext, the result is an error text, not an
		// exception.
		ProcessorContext pc = getProcessorContext();
		if (pc == null) {
			String msg = new StringBuilder()
				.append("ERROR,     enabling ")
				.append(ProcessorContext.getTaskName(task))
				.append(" ")
				.append(
					"OseConnector is ").append(
					this.connectorRunState.toString()).toString();
			traceInit(log, msg);
			return msg;
		}
		return enable(task, pc, reason, who);
	}		
	
	/**
	 * The base task is enabled only if it was off, but the follow-up work runs either way. Task
	 * 912000002 starts the thread monitor, which does nothing if a monitor task already exists.
	 * Primary output tasks enable every instance, re-validate properties and start executors.
	 * 651000000 only starts its executors. Secondary output tasks only enable their instances.
	 * startPostProcessor itself skips kinds already started. The reply still says "already
	 * enabled" when the task was on beforehand.
	 */
	private String enable(int task, ProcessorContext c, int reason, String who) {
		String msg = "    enabling " + ProcessorContext.getTaskName(task);
		boolean isAlreadyEnabled = c.isEnabled(task);
		
		if (!isAlreadyEnabled) 
			c.enable(task, reason, who);
		
		if (task == 912000002) {
			StartupParams sp = propHelper.getStartupParams();
			startThreadMonitor(sp.monitorThreadSchedFreqMs);
		} else if (task == 611000000 
				|| task == 631000000 
				|| task == 621000000 
				|| task == 641000000 
				) {
			Map<String, ConnectionParams> primary = propHelper.getPrimaryOutputParams(task);
			if (primary != null) {
				for (String orgKey : primary.keySet()) {
					ConnectionParams p = primary.get(orgKey);
					c.enable(task + p.taskTagIndex, reason, who);
				}
			}
			// Validation can disable the base task or an instance again; startPostProcessor then
			// skips the disabled base, or startPPQ skips the disabled instance.
			verifyOutputProperties(c, task);
			StartupParams sp = propHelper.getStartupParams();
			startPostProcessor(task, c, sp);
		} else if (task == 651000000) {
			StartupParams sp = propHelper.getStartupParams();
			startPostProcessor(task, c, sp);
		} else if (task == 612000000
				|| task == 632000000
				|| task == 622000000
				|| task == 642000000
				) {
			Map<String, ConnectionParams> secondary = propHelper.getSecondaryOutputParams(task);
			if (secondary != null) {
				for (String orgKey : secondary.keySet()) {
					ConnectionParams p = secondary.get(orgKey);
					c.enable(task + p.taskTagIndex, reason, who);
				}
			}
		}
		if (isAlreadyEnabled) 
			return "already enabled, " + ProcessorContext.getTaskName(task);
		return "OK, done " + msg;
	}

	public PingCommandReply getPingReply() {
		PingCommandReply p = PingCommandReply.create(this);
		return p;
	}
	
	public OseErrorContext getErrorContext() {
		// Returns the ProcessorContext's error context when one is stored and errCtx otherwise, so
		// callers get a context in every state.
		ProcessorContext pc = getProcessorContext();
		if (pc != null)
			return pc.getErrorContext();
		return errCtx;
	}

	public ProcessorContext getProcessorContext() {
		synchronized (procContextLock) {
			return procContext;
		}
	}
	
	public AtomicState getRunState() {
		return connectorRunState;
	}

	/**
	 * @param basetask The identifier for the type of post processing.
	 * @return true if the executors for this post processing have been started
	 */
	private boolean isPostProcessorStarted(int basetask) {
		// Maps a post-processing base task to whether its executor map field is set; an unknown id
		// gives false.
		if (basetask == 651000000)
			return autosafQueue != null;
		else if (basetask == 611000000)
			return alertQueue != null;
		else if (basetask == 631000000)
			return obdeQueue != null;
		else if (basetask == 621000000)
			return datalogQueue != null;
		else if (basetask == 641000000)
			return datasumQueue != null;
		return false;
	}
	
	public boolean isDead() {
		return connectorRunState.isDead();
	}
	
	public boolean isRunning() {
		return connectorRunState.isRunning();
	}
	
	public boolean isStarting() {
		return connectorRunState.isStarting();
	}
	
	public boolean isStopping() {
		return connectorRunState.isStopping();
	}
	
	public boolean isInit() {
		return connectorRunState.isInit();
	}
	
	public boolean isStopped() {
		return connectorRunState.isStopped();
	}
	
	/**
	 * @param basetask The identifier for the type of message processing.
	 * @return true if the listener for this message processing has been started
	 */
	private boolean isTransactionProcessorStarted(int basetask) {
		// Maps an input task to whether its listener field is set; an unknown id gives false.
		if (basetask == 200000000)
			return syncListener != null;
		else if (basetask == 300000000)
			return asyncListener != null;
		else if (basetask == 400000000)
			return batchListener != null;
		return false;
	}
	
	public void infoInit(String msg, ProcessorContext pc) {
		// Appends compressed JVM memory info only when init tracing is on. When pc is not null, it
		// also records a JVM measurement named by the camelized message.
		StringBuilder sb = new StringBuilder();
		sb.append(msg);
		if (getTraceInit())	
			sb.append(jvm.getJVMMemoryInfoCompressed());
		LogHelper.logMessage(log, sb.toString());
		if (pc != null)
			pc.getMeasContext().logMeasForJvm(StringUtil.camelize(msg));
	}
	
	public void infoInit(String msg, ProcessorContext pc, PropertyHelper ph) {
		// Unlike the two-argument form, needs a non-null pc, and it also passes the properties as
		// CSV rows to the measurement.
		StringBuilder sb = new StringBuilder();
		sb.append(msg);
		if (getTraceInit())	
			sb.append(jvm.getJVMMemoryInfoCompressed());
		LogHelper.logMessage(log, sb.toString());
		pc.getMeasContext().logMeasForJvm(ph.toCSVRows(), StringUtil.camelize(msg));
	}
	
	public synchronized void logStatus(String who) {
		// Synchronized on this object like the other log methods, so two reports from it do not
		// interleave.
		log.info(toString());
		logThreadMonitorThreadPool(who);
		logPPThreadPools(who);
		logListnerThreadPools(who);
	}
		
	public synchronized void logStatusSummary(String who) {
		LogHelper.logheader(log, " Status Summary        ", who);
		LogHelper.logMessage(log, getStatusSummary());
		LogHelper.logfooter(log, " Status Summary        ", who);
	}


	public synchronized void logThreadMonitorThreadPool(String who) {
		
		if (appThreadMonitorTask != null) 
			log.info("ThreadMonitor " 
					+ StartupHelper.toScheduledFutureString(appThreadMonitorTask));
		if (appThreadMonitorExecutor != null) 
			log.info(StartupHelper.toSchedPoolString("ThreadMonitor", appThreadMonitorExecutor));
	}
		
	
	public synchronized void logListnerThreadPools(String who) {
		// Without verbose reports, a connector started with startInput false skips this report,
		// since it has no listeners.
		if (!getUseVerboseReports(log)) {
			if (!startInput)
				return;
		}
		LogHelper.logheader(log, " Listener ThreadPool   ", who);
		if (syncListener != null)
			syncListener.logStatus();
		if (asyncListener != null) 
			asyncListener.logStatus();
		if (batchListener != null)
			batchListener.logStatus();
		LogHelper.logfooter(log, " Listener ThreadPool   ", who);
	}
		
	public synchronized void logPPThreadPools(String who) {
		// Reports the controller executors first, then each per-kind map that exists.
		LogHelper.logheader(log, " PostProcess ThreadPool", who);
		if (postProcessController != null) {
			for (OsePostProcessorExecutor ppe : postProcessController.values()) {
				ppe.logStatus();
			}
		}
		if (autosafQueue != null) {
			for (OsePostProcessorExecutor ppe : autosafQueue.values()) {
				ppe.logStatus();
			}
		}
		if (alertQueue != null) {
			for (OsePostProcessorExecutor ppe : alertQueue.values()) {
				ppe.logStatus();
			}
		}
		if (obdeQueue != null) {
			for (OsePostProcessorExecutor ppe : obdeQueue.values()) {
				ppe.logStatus();
			}
		}
		if (datasumQueue != null) {
			for (OsePostProcessorExecutor ppe : datasumQueue.values()) {
				ppe.logStatus();
			}
		}
		if (datalogQueue != null) {
			for (OsePostProcessorExecutor ppe : datalogQueue.values()) {
				ppe.logStatus();
			}
		}
		LogHelper.logfooter(log, " PostProcess ThreadPool", who);
	}
	
	public TransactionMetadata pingOseMetadata() {
		// Returns null both when no ProcessorContext is stored and when the controller context is
		// not running.
		String msg = "OK, ";
		ProcessorContext pc = getProcessorContext();
		if (pc == null) {
			msg = "ERROR, OseConnector is " + 
					this.connectorRunState.toString();
			traceInit(log, msg);
			return null;
		}

		if (!pc.getOseControllerContext().isRunning()) 
			return null;
		return pc.getOseControllerContext().pingMetadata();

	}
	
	public String oseVerboseOn(int type, int cnum) {
		// A type above 0 applies verbose to that type and cnum only; 0 or less applies it to all
		// engines. A coded failure leaves count at 0, so the reply is an error text, as it is when
		// no engine is affected.
		String msg = "OK, ";
		ProcessorContext pc = getProcessorContext();
		if (pc == null) {
			msg = "ERROR, OseConnector is " + 
					this.connectorRunState.toString();
			log.info(msg);
			return msg;
		}
		int count = 0;
		try {
			if (type > 0)
				count = pc.getOseControllerContext().verbose(type, cnum, true);
			else
				count = pc.getOseControllerContext().verbose(true);
		} catch (OseCodedException e) {
			pc.getErrorContext().throttleError(log, e, ProcessorContext.getTaskName(type));
		}
		if (count > 0) {
			return "OK, " + count + " scoring engines affected.";
		} else {
			return "ERROR, ";
		}
	}
	
	public String oseVerboseOff(int type, int cnum) {
		// Same selection and reply rules as oseVerboseOn, turning verbose off.
		String msg = "OK, ";
		ProcessorContext pc = getProcessorContext();
		if (pc == null) {
			msg = "ERROR, OseConnector is " + 
					this.connectorRunState.toString();
			log.info(msg);
			return msg;
		}
		int count = 0;
		try {
			if (type > 0)
				count = pc.getOseControllerContext().verbose(type, cnum, false);
			else
				count = pc.getOseControllerContext().verbose(false);
		} catch (OseCodedException e) {
			pc.getErrorContext().throttleError(log, e, ProcessorContext.getTaskName(type));
		}
		if (count > 0) {
			return "OK, " + count + " scoring engines affected.";
		} else {
			return "ERROR, ";
		}
	}
	
	public String restartOse() {
		// tryLock turns a concurrent start, shutdown or monitor pass into an immediate error reply
		// rather than a wait. startOseControllers throws 9014 when a restart is already under way.
		// Its boolean result is not used here, so only a thrown code yields an error.
		String msg = "  restarting ScoreEngine";
		if (!connectorRunStateLock.tryLock()) {
			log.info("unable to obtain run state lock " + msg);
			return "ERROR, " + msg;
		}
		try {
			ProcessorContext pc = getProcessorContext();
			if (pc == null) {
				traceInit(log, "ERROR, " + msg + " " + "OseConnector is " +
						this.connectorRunState.toString());
				return "ERROR, " + msg + " " + "OseConnector is " +
						this.connectorRunState.toString();
			}
			try {
				startOseControllers(true, pc);
			} catch (OseCodedException e) {
				pc.getErrorContext().throttleError(log, e, msg);
				return "ERROR, " + msg;
			}
			return "OK, done " + msg;
		} finally {
			connectorRunStateLock.unlock();
		}
	}

	public String stageOse(int sync, int async, int batch) {
		// Returns null with no ProcessorContext. Otherwise it returns "OK, done " when stageCreate
		// returns an object and an empty string when it returns null.
		String msg = "";
		ProcessorContext pc = getProcessorContext();
		if (pc == null) {
			msg = "ERROR, OseConnector is " + 
					this.connectorRunState.toString();
			traceInit(log, msg);
			return null;
		}

		OseControllerContext oseCtx = pc.getOseControllerContext();
		Object sc = oseCtx.stageCreate(sync, async, batch);
		
		if (sc != null)
			return "OK, done " + msg;
		else
			return "";
	}
	
	public String stageOseVersion() {
		// Returns the staged version set as text, or null when there is no context or no set.
		String msg = "";
		ProcessorContext pc = getProcessorContext();
		if (pc == null) {
			msg = "ERROR, OseConnector is " + 
					this.connectorRunState.toString();
			traceInit(log, msg);
			return null;
		}

		OseControllerContext oseCtx = pc.getOseControllerContext();
		Set<String> set = oseCtx.getStageVersion();
		
		if (set != null) {
			return set.toString();
		} else {
			return null;
		}
	}
	
	public String unStageOse() {
		// Returns null with no context, "OK, done " when stageDestroy returns an object, and
		// "ERROR, " when it returns null.
		String msg = "";
		ProcessorContext pc = getProcessorContext();
		if (pc == null) {
			msg = "ERROR, OseConnector is " + 
					this.connectorRunState.toString();
			traceInit(log, msg);
			return null;
		}

		OseControllerContext oseCtx = pc.getOseControllerContext();
		Object o = oseCtx.stageDestroy();
		
		if (o != null) {
			return "OK, done " + msg;
		} else {
			return "ERROR, ";
		}
	}
	
	public String stageOseCommit() {
		// Replies "OK, done " when stageCommit returns an object, else "ERROR, ".
		String msg = "";
		ProcessorContext pCtx = getProcessorContext();
		OseControllerContext oseCtx = pCtx.getOseControllerContext();
		Object o = oseCtx.stageCommit();
		
		if (o != null)
			return "OK, done " + msg;
		else
			return "ERROR, ";
	}
	
	public void setProcessorContext(ProcessorContext pc) {
		synchronized (procContextLock) {
			procContext = pc;
		}
	}

	public String shutdown() {
		// Passes no cause, so the run state ends stopped rather than dead.
		return shutdown(getProcessorContext(), null);
	}
	
	/**
	 * When e is given, error code counts are logged first, and after the stop the state is also
	 * marked dead with e. Order: stop the state (returning an error if refused), stop measurement
	 * collection, stop transaction processing, then post processing (each wait with a time limit),
	 * mark stop complete, clear measurements, and log. pc is stored at the end, so after a failed
	 * start the context built by startConnector becomes visible through getProcessorContext.
	 */
	String shutdown(ProcessorContext pc, Exception e) {
		String msg = "    stopping OseConnector";
		if (!connectorRunStateLock.tryLock()) {
			log.info("unable to obtain run state lock " + msg);
			return "ERROR, " + msg;
		}
		
		if (e != null && pc != null) {
			pc.getErrorContext().logErrorCodeCounts(log, "OseConnector before shutdown ");
		}
		try {
			infoInit(msg, pc);

			if (!connectorRunState.stop()) 
				return "ERROR, " + msg + "OseConnector is " +
					this.connectorRunState.toString();
			ProcessorMeasContext mctx = null;
			if (pc != null) 
				mctx = pc.getMeasContext();
			if (mctx != null) 
				mctx.stopCollecting();
	        // stop everything
			stopTransactionProcessing(pc);
			stopPostProcessing(pc);
			
			connectorRunState.stopComplete();
			if (e != null) 
				connectorRunState.dead(e);
			if (mctx != null) { 
				mctx.clearMeas(false);
			}

			logStatus("OseConnector after shutdown ");
			if (pc != null) {
				pc.logStatus("OseConnector after shutdown ");
			}
			
			infoInit("OK, done " + msg, pc);
			
			if (getTraceLifeCycle(log)) {
				jvm.logInfo();
			} else {
				jvm.logJVMInfo();
				jvm.logJVMMemoryInfo();
			}
			
			setProcessorContext(pc);
			
		
			return "OK, done " + msg;
		} finally {
			connectorRunStateLock.unlock();
		}
	}

	public String start() {
		// On success, the state is marked start complete here as well. When task 912000002 is
		// enabled, the thread monitor is scheduled only after startConnector has stored the
		// ProcessorContext the monitor reads. A coded failure from startConnector, which has
		// already shut down and marked the state dead, becomes an "ERROR, " reply carrying its
		// message.
		String msg = "    starting OseConnector";
		if (!connectorRunStateLock.tryLock()) {
			log.info("unable to obtain run state lock " + msg);
			return "ERROR, " + msg;
		}
		
		if (getTraceLifeCycle(log))
			logStatus("OseConnector before startup ");
		try {
			boolean ok = false;
			try {
				ok = startConnector();
			} catch (OseCodedException e) {
				abortInit(msg);
				log.error(msg, e);
				return "ERROR, " + e.getMessage();
			}
			if (ok) {
				ProcessorContext pc = getProcessorContext();

				connectorRunState.startComplete();
				if (pc.isEnabled(912000002)) {
					StartupParams sp = propHelper.getStartupParams();
					startThreadMonitor(sp.monitorThreadSchedFreqMs);
				}
				logStatus("OseConnector after startup ");
				if (getTraceLifeCycle(log)) {
					jvm.logInfo();
					pc.logState("OseConnector after startup ");
				}
				return "OK, done " + msg;
			} else {
				return "ERROR, " + msg + "OseConnector is " +
						this.connectorRunState.toString();
			}
		} finally {
			connectorRunStateLock.unlock();
		}
	}
	
	/**
	 * Returns false at once when the state refuses to start. Otherwise it builds a fresh
	 * ProcessorContext, then in order: validates scoring-engine properties (skipped when the SAS
	 * socket is stubbed), output properties, and input properties when startInput is set; starts
	 * post processing; updates the state list; starts transaction processing when startInput is
	 * set; and starts the controllers. A fatal failure calls shutdown with the cause, which stores
	 * pc and marks the state dead, then rethrows. On success the context is stored after every
	 * step.
	 */
	private boolean startConnector() throws OseCodedException {
		if (!connectorRunState.start()) 
			return false;
		String msg = "    starting OseConnector";
		log.info(msg);
		
		ProcessorParams pp = propHelper.getProcessorParams();
		if (getTraceLifeCycle(log)) {
			jvm.logInfo();
		} else {
			jvm.logJVMInfo();
			jvm.logJVMMemoryInfo();
		}
		
		OseWrapperParams osewp = propHelper.getOseParams();
		ProcessorContext pc = ProcessorContext.create("ScoreEngine", pp, osewp, 
				PropertyHelper.getMehParams(), propHelper.getMehTableParams());
		infoInit(msg, pc, propHelper);
		if (!SystemContext.getStubSASSocket()) {
			StartupException e = StartupHelper.verifyOseProperties(log, pc.getErrorContext(), osewp);
			if (e != null) {
				String emsg = "shuttingdown due to fatal error with Score Engine property settings";
				log.fatal(emsg);
				abortInit(emsg);
				shutdown(pc, e);
				throw e;
			}
		}
		
		// Validation runs before any executor starts, so the start methods that follow skip tasks
		// disabled here.
		verifyPropertiesOutput(pc);
		if (startInput)
			verifyPropertiesInput(pc);
		
		String op = "    starting PostProcessing";
		infoInit(op, pc);
		startPostProcessing(pc);
		traceInit(log, "OK, done " + "    starting ".trim() + "PostProcessing");
		pc.getEH().updateStateList(propHelper.getProcessorParams());

		if (startInput) {
			op = "    starting TransactionProcessing";
			infoInit(op, pc);
			try {
				startTransactionProcessing(pc);
			} catch (OseCodedException e) {
				String emsg = "shuttingdown due to fatal error " + op;
				pc.getErrorContext().throttleError(log, e, emsg);
				log.fatal(emsg);
				abortInit(emsg);
				shutdown(pc, e);
				throw e;
			}
		}
		try {
			startOseControllers(false, pc);
		} catch (OseCodedException e) {
			String emsg = "shuttingdown due to fatal error " + "    starting OseControllerContext";
			pc.getErrorContext().throttleError(log, e, emsg);
			log.fatal(emsg);
			abortInit(emsg);
			shutdown(pc, e);
			throw e;
		}

		
		if (getTraceInit(log)) {
			ProcessorContext.logTaskMap("OseConnector during starup ");
			pc.logStatus("OseConnector during starup ");
		}
		
		setProcessorContext(pc);
		connectorRunState.startComplete();
		
		traceInit(log, "OK, done " + msg);
		return true;

	}

	/**
	 * The controller queues start first, then each output kind in descending base-task order. A
	 * kind that is disabled, or that has no primary connection, gets no executors.
	 */
	private void startPostProcessing(ProcessorContext pc) {
		ProcessorParams pp = propHelper.getProcessorParams();
		StartupParams sp = propHelper.getStartupParams();
		startPPControllerQ(pc, pp, sp);
		startPostProcessor(651000000, pc, sp);
		startPostProcessor(641000000, pc, sp);
		startPostProcessor(631000000, pc, sp);
		startPostProcessor(621000000, pc, sp);
		startPostProcessor(611000000, pc, sp);
		pc.logPpQueueState("OseConnector during starup ");
		if (getTraceLifeCycle(log)) {
			logPPThreadPools("OseConnector during starup ");
		}
	}
	
	/**
	 * For tasks where isAutoSafTask is true, one-entry maps keyed "0" are built from the async
	 * input parameters for output saffing and their queue params, with an empty secondary map. If
	 * those input parameters are missing, the maps stay null and startPPQ reports no primary
	 * connection. Other kinds read primary, secondary and queue params from propHelper. A null
	 * result disables the base task with reason 10; otherwise the map goes into that base task's
	 * field.
	 */
	private void startPostProcessor(
			int basetask, ProcessorContext pc, StartupParams sp) 
	{
		if (!pc.isEnabled(basetask)) {
			traceInit(log, " currently disabled " + ProcessorContext.getTaskName(basetask));
			return;
		}
		if (isPostProcessorStarted(basetask)) {
			traceInit(log, "already running, " + ProcessorContext.getTaskName(basetask));
			return;
		}
		Map<String, ConnectionParams> primary = null;
		Map<String, ConnectionParams> secondary = null;
		Map<String, PostProcessQueueParams> qparams = null;
		if (ProcessorContext.isAutoSafTask(basetask)) {
			MqParams cp = propHelper.getAsyncInputParamsForOutputSaffing();
			if (cp != null) {
				PostProcessQueueParams qp = 
						propHelper.getQparamsForAutoSaf();
				primary = new HashMap<String, ConnectionParams>();
				secondary = new HashMap<String, ConnectionParams>();
				qparams = new HashMap<String, PostProcessQueueParams>();
				primary.put(new Integer(0).toString(), cp);
				qparams.put(new Integer(0).toString(), qp);
			} 
		} else {
			primary = propHelper.getPrimaryOutputParams(basetask);
			secondary = propHelper.getSecondaryOutputParams(basetask);
			qparams = propHelper.getQueueParams(basetask);
		}
		Map<Integer, OsePostProcessorExecutor> ppe = 
			startPPQ(basetask, pc, sp, qparams, primary, secondary);
		if (ppe == null) {
			pc.disable(basetask, 10, 
					"OseConnector during starup ");
			return;
		}
		if (basetask == 651000000) 
			autosafQueue = ppe;
		if (basetask == 611000000)
			alertQueue = ppe;
		if (basetask == 621000000)
			datalogQueue = ppe;
		if (basetask == 631000000)
			obdeQueue = ppe;
		if (basetask == 641000000)
			datasumQueue = ppe;				
	}


	/**
	 * Starts numPpControllerQueues executors, one per queue id 601000003 + i; a count of 2 gives
	 * 601000003 and 601000004. An existing queue is reused, otherwise one is created. All
	 * executors share the controller queue params and the thread pool param for 600000002. Returns
	 * the count.
	 */
	private int startPPControllerQ(
			ProcessorContext ctx, ProcessorParams pp, StartupParams sp) 
	{
		PostProcessQueueParams qp = pp.getPPControllerQueueParams();
		ThreadPoolParam tp = sp.getThreadPoolParam(600000002);
		Map<Integer, OsePostProcessorExecutor> ppes = 
				new HashMap<Integer, OsePostProcessorExecutor>();
		int count = sp.numPpControllerQueues.get();
		for (int i = 0; i < count; ++i) {
			int taskidx = 601000003 + i;
			PostProcessQueue q = ctx.getQueue(taskidx);
			if (q == null) {
				traceInit(log, "    creating queue for "
					+ qp.toString());
				q = ctx.addQueue(601000003, i, qp);
				traceInit(log, "OK, done     creating queue for " + q.toString());
			}
			OsePostProcessorExecutor ppe = 
				new OsePostProcessorExecutor(qp, tp, ctx.getErrorContext());
			ppe.start(ctx,  q);
			ppes.put(taskidx, ppe);
		} 
		postProcessController = ppes;
		return count;
	}
	
	/**
	 * Looks up the queue for the primary instance id and creates it under basetask and
	 * taskTagIndex if absent. It then starts a new executor on that queue with the primary
	 * connection and the secondary one, which may be null.
	 */
	private OsePostProcessorExecutor startPPQ(
			int basetask, ProcessorContext ctx, StartupParams sp, 
			PostProcessQueueParams qp, ConnectionParams mq, ConnectionParams bu
			)
	{
		OsePostProcessorExecutor ppe = null;
		PostProcessQueue q = ctx.getQueue(
				ProcessorContext.getPrimaryTaskId(basetask, mq.taskTagIndex));
		ThreadPoolParam tp = sp.getThreadPoolParam(basetask);
		if (q == null) {
			q = ctx.addQueue(basetask, mq.taskTagIndex, qp);
			traceInit(log, "OK, done     creating queue for " + q.toString());
		}
		ppe = new OsePostProcessorExecutor(qp, tp, ctx.getErrorContext());
		ppe.start(ctx,  q, mq, bu);
		return ppe;		
	}

	
	/**
	 * Returns null only when the primary map is null or empty. Otherwise it returns a map keyed by
	 * basetask plus taskTagIndex that leaves out instances with no params or with a disabled
	 * instance task, so the map may be empty. Secondary params are matched by the same key and may
	 * be missing.
	 */
	private Map<Integer, OsePostProcessorExecutor> startPPQ(
			int basetask, ProcessorContext ctx, StartupParams sp, 
			Map<String, PostProcessQueueParams> qparams,
			Map<String, ConnectionParams> primary, 
			Map<String, ConnectionParams> secondary) 
	{
		Map<Integer, OsePostProcessorExecutor> ppes = new HashMap<Integer, OsePostProcessorExecutor>();
		if (primary == null || primary.size() == 0) {
			log.error("no primary connection provided for " + ProcessorContext.getTaskName(basetask));
			return null;
		}
		for (String orgKey : primary.keySet()) {
			PostProcessQueueParams qp = qparams.get(orgKey);
			ConnectionParams p = primary.get(orgKey);
			if (p == null) {
				log.error("no primary connection provided for " + ProcessorContext.getTaskName(basetask) + 
						" instance for " + orgKey);
				continue;
			}
			int primaryinstancetask = basetask + p.taskTagIndex; 
			if (!ctx.isEnabled(primaryinstancetask)) {
				log.info("not starting " + ProcessorContext.getTaskName(basetask) + 
						" instance for " + orgKey + " as it has been disabled");
				continue;
			}
			infoInit("    starting " + ProcessorContext.getTaskName(basetask) + " " 
				+ orgKey, ctx);
			ConnectionParams b = (secondary == null) ? null : secondary.get(orgKey);
			if (b == null) {
				traceInit(log, "no secondary connection provided for  instance for " + orgKey);
			}
			OsePostProcessorExecutor ppe = 
				startPPQ(basetask, ctx, sp, qp, p, b);
			ppes.put(new Integer(primaryinstancetask), ppe);
			
			traceInit(log, "OK, done     starting ");
		}
		return ppes;
	}
	
	/**
	 * Returns true only when this call started a listener. The enabled check and input validation,
	 * which may disable the task, come first. Missing scoring metadata only logs info 9027, and a
	 * listener already started is left alone. The DB cache size defaults to the listener thread
	 * count when it is 0 or less: 8 threads and a size of 0 give 8. A failed start marks the
	 * connection dead and stops the executor; only a critical task rethrows.
	 */
	boolean startTransacationProcessor(int task, int worktask, ProcessorContext pc) 
			throws OseCodedException 
	{
		if (!pc.isEnabled(task)) {
			traceInit(log, " currently disabled " + ProcessorContext.getTaskName(task));
			return false;
		}
		if (!verifyInputProperties(pc, task))
			return false;
		TransactionMetadata m = null;
		OseControllerContext cont = pc.getOseControllerContext();
		if (cont != null) {
			ScoringInterface contset = cont.getOseProcessor(task);
			if (contset != null)
				m = contset.getMetadata();
		}
		if (m == null) {
			pc.getErrorContext().throttleInfo(
					log, "9027", ProcessorContext.getTaskName(task));
		}
		
		if (isTransactionProcessorStarted(task)) {
			traceInit(log, "already running, " + ProcessorContext.getTaskName(task));
			return false;
		}
		ConnectionParams cp = propHelper.getInputParams(task);
		if (cp == null) {
			log.error("No parameters defined for task " + ProcessorContext.getTaskName(task));
			return false;
		}
		ConnectionServerContext csc = pc.getConnectionContext(task);
		ListenerParam list = propHelper.getStartupParams().getListenerParam(task);
		ThreadPoolParam conn = 
				propHelper.getStartupParams().getThreadPoolParam(task);
		ThreadPoolParam work = 
				propHelper.getStartupParams().getThreadPoolParam(worktask);
		OseListenerExecutor ole = new OseListenerExecutor(task, cp, list, conn, work);
		int numthreads = list.getNumThreads();
		ProcessorParams pp = propHelper.getProcessorParams();
		
		AtomicInteger dbcs = pp.getInputTaskDbCacheSize(task);
		if (dbcs.get() <= 0)
			dbcs.set(numthreads);
		String msg = "    starting " +  ProcessorContext.getTaskName(task);
		infoInit(msg, pc);
		try {
			ole.start(csc, ProcessorLoop.class);
		} catch (OseCodedException e) {
			pc.getErrorContext().throttleError(log, e, msg);
			csc.getState().dead(e);
			ole.stop();
			if (propHelper.getProcessorParams().isTaskCritical(task))
				throw e;
			log.error("starting OseListenerExecutor for non critical task", e);
			return false;
		}
		// The field is set only after a successful start, so later monitor passes retry a listener
		// that failed to start.
		if (task == 200000000)
			syncListener = ole;
		if (task == 300000000)
			asyncListener = ole;
		if (task == 400000000)
			batchListener = ole;
		return true;
	}

	private void startTransactionProcessing(ProcessorContext ctx) throws OseCodedException {
		startTransactionProcessingPrivate(ctx);
		// An interrupted sleep is only logged, and startup goes on.
		try {
			Thread.sleep(1000); // for the first time, sleep, then let the thread monitor take over
		} catch (InterruptedException e) {
			log.info(e);
		}
		if (getTraceLifeCycle(log))
			logListnerThreadPools("OseConnector during starup ");
	}

	/**
	 * Tries the sync, async and batch listeners in that order, each with the pool task id derived
	 * from its task. A critical failure throws and skips the listeners after it. The warning is
	 * logged only when none of the three is running afterwards.
	 */
	void startTransactionProcessingPrivate(ProcessorContext ctx) throws OseCodedException {
		startTransacationProcessor(
				200000000, 
				ProcessorContext.getInputTranPoolTaskId(200000000),
				ctx);
		startTransacationProcessor(
				300000000, 
				ProcessorContext.getInputTranPoolTaskId(300000000),
				ctx);
		startTransacationProcessor(
				400000000, 
				ProcessorContext.getInputTranPoolTaskId(400000000),
				ctx);
		if (isTransactionProcessorStarted(200000000)
				|| isTransactionProcessorStarted(300000000)
				|| isTransactionProcessorStarted(400000000))
			return;
		log.warn("no transaction processors are started");
	}
	
	/**
	 * Returns 0 when the task is disabled or has no listener param; otherwise returns the
	 * listener's NumOse value.
	 */
	private int getDesiredNumInstances(ProcessorContext pc, int task, StartupParams sp) {
		int size = 0;
		if (!pc.isEnabled(task)) {
			traceInit(log, " currently disabled " + ProcessorContext.getTaskName(task));
		} else {
			ListenerParam list = sp.getListenerParam(task);
			if (list == null || !pc.isEnabled(task)) {
				size = 0;
			} else {
				size = list.NumOse.get();
			}
		}
		return size;
	}

	/**
	 * Asks the controller context for as many engines per input kind as getDesiredNumInstances
	 * gives, so a disabled kind asks for 0. A restart already under way throws 9014. If the
	 * controller is not running afterwards, a first start shuts it down and throws 9007, while a
	 * restart throws 9015. Otherwise the start or restart result is returned.
	 */
	private boolean startOseControllers(boolean isRestart, ProcessorContext pc) 
			throws OseCodedException 
	{
		OseControllerContext cont = pc.getOseControllerContext();
		String op = "    starting ";
		if (isRestart) {
			op = "  restarting ";
			if (cont.isRestarting()) 
				throw new OseCodedException("9014");
		}
		infoInit(op + "OseControllerContext", pc);	
		StartupParams sp = propHelper.getStartupParams();
		int syncNum = getDesiredNumInstances(pc, 200000000, sp);
		int asyncNum = getDesiredNumInstances(pc, 300000000, sp);
		int batchNum = getDesiredNumInstances(pc, 400000000, sp);
		boolean ok = false;
		if (isRestart) {
			ok = cont.reStartOse(syncNum, asyncNum, batchNum);
		} else {
			ok = cont.startOse(syncNum, asyncNum, batchNum);
		}
		if (!cont.isRunning()) {
			log.error(op + " failed ");
			cont.logStatus("OseController " + op + " failed");
			if (!isRestart) {
				cont.shutdown();
				throw new OseCodedException("9007");
			} else {
				throw new OseCodedException("9015");
			}
		} 
		if (!ok) 
			return false;
		return true;
	}	
	
	/**
	 * Does nothing while a task is already recorded. A single-thread executor with
	 * scheduleAtFixedRate never runs two monitor passes at once; a slow pass delays the next one.
	 * The first pass comes after 100 ms, then one every schedPeriodMs.
	 */
	private void startThreadMonitor(int schedPeriodMs) {
		String taskName = "ThreadMonitor";
		if (appThreadMonitorTask != null) {
			traceInit(log, "already running, " + taskName);
			return;
		}
		String msg = "    starting " + taskName + " initial delay = 1000ms, subsequent period=" + schedPeriodMs + "ms";
		log.info(msg);
		appThreadMonitorExecutor = Executors.newSingleThreadScheduledExecutor(
				new OseThreadFactory(taskName, 5));
        ThreadMonitor m = new ThreadMonitor(this);
        appThreadMonitorTask = 
        		appThreadMonitorExecutor.scheduleAtFixedRate
        			(m, 100, schedPeriodMs, TimeUnit.MILLISECONDS);
        traceInit(log, "OK, done " + msg);
        if (getTraceLifeCycle(log)) {
			logThreadMonitorThreadPool("OseConnector during starup ");
		}
	}

	/**
	 * cancel(true) may interrupt a pass in progress. Both fields are cleared so that a later
	 * startThreadMonitor creates a fresh executor.
	 */
	private void stopThreadMonitor() {
		String taskName = "ThreadMonitor";
		if (appThreadMonitorTask == null && appThreadMonitorExecutor == null) {
			traceInit(log, "already down, " + taskName);
			return;
		}
		String msg = "    stopping " +  taskName;
		log.info(msg);
		if (appThreadMonitorTask != null) {
			appThreadMonitorTask.cancel(true);
			appThreadMonitorTask = null;
		}
		if (appThreadMonitorExecutor != null) {
			appThreadMonitorExecutor.shutdown();
			appThreadMonitorExecutor = null;
		}
		traceInit(log, "OK, done " + msg);
	}

	/**
	 * The shutdown runs on a daemon thread, so the caller waits at most stopWaitForPpLimitMs.
	 * After that the caller returns while the thread may still be working, and as a daemon that
	 * thread does not keep the JVM alive.
	 */
	private void stopPostProcessing(ProcessorContext pc) 
	{
		infoInit("    stopping PostProcessing", pc);
		
		Thread shutdownThread = new ShutdownPostProcessingThread(this, pc);
		shutdownThread.setDaemon(true);
		shutdownThread.start();
		
		log.info("waiting up to "
				+ propHelper.getStartupParams().stopWaitForPpLimitMs + "ms for "
				+ shutdownThread.getName());
		try {
			shutdownThread.join(propHelper.getStartupParams().stopWaitForPpLimitMs);
		} catch (InterruptedException e) {
			LogHelper.logMessage(log, "    stopping PostProcessing", e);
		}
		traceInit(log, "OK, done     stopping PostProcessing" + toString());		
	}

	/**
	 * Same bounded-wait pattern as stopPostProcessing, using stopWaitForTpLimitMs.
	 */
	protected void stopTransactionProcessing(ProcessorContext pc) 
	{
		infoInit("    stopping TransactionProcessing", pc);
		Thread shutdownThread = new ShutdownMessageProcessingThread(this, pc);
		shutdownThread.setDaemon(true);
		shutdownThread.start();
		
		log.info("waiting up to "
				+ propHelper.getStartupParams().stopWaitForTpLimitMs + "ms for "
				+ shutdownThread.getName());
		try {
			shutdownThread.join(propHelper.getStartupParams().stopWaitForTpLimitMs);
		} catch (InterruptedException e) {
			LogHelper.logMessage(log, "    stopping TransactionProcessing", e);
		}
		traceInit(log, "OK, done     stopping TransactionProcessing" + toString());		
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(connectorRunState.toString());
		return sb.toString();
	}
	
	/**
	 * @return summary of the status of the OseConnector.
	 **/
	public List<String> getStatusSummary() {
		// The first line is the run state in its detailed form; the ProcessorContext's summary
		// lines follow when one is stored.
		List<String> lines = new ArrayList<String>();
		lines.add(connectorRunState.toString(true));
		ProcessorContext pctx = procContext;
		if (pctx != null) {
			lines.addAll(procContext.getStatusSummary());
		}
		return lines;
	}
	
	/**
	 * Verbose when the system flag is set, when no logger is given, or when the logger has trace
	 * enabled.
	 */
	public static boolean getUseVerboseReports(Logger l) {
		if (SystemContext.getUseVerboseReports())
			return true;
		if (l == null)
			return true;
		if (l.isTraceEnabled())
			return true;
		return false;
	}
	
	/**
	 * Skips a disabled base task. No primary params raises throttled error 9023 and disables the
	 * base with reason 8. Instance properties are checked in turn; the first failure disables that
	 * instance with reason 9 and ends the check, so later instances are not examined. A failed
	 * live connection check is only logged and leaves the instance enabled.
	 */
	public void verifyOutputProperties(ProcessorContext ctx, int basetype) {
		if (!ctx.isEnabled(basetype)) 
			return;
		traceInit(log, "  validating properties for " + ProcessorContext.getTaskName(basetype));

		Map<String, ConnectionParams> opmap = propHelper.getPrimaryOutputParams(basetype);
		if (opmap == null || opmap.size() == 0) {
			ctx.getErrorContext().throttleError(log, "9023", ProcessorContext.getTaskName(basetype));
			disable(basetype, ctx, 
					8,
					"OseConnector");
			return;
		}
		for (ConnectionParams cp : opmap.values()) {
			traceInit(log, "  validating properties for " + 
					ProcessorContext.getPrimaryTaskName(basetype, cp.taskTagIndex));
			Exception cur = 
					StartupHelper.verifyConnectionProperties(log, ctx.getErrorContext(), cp, false);
			if (cur != null) {
				disable(ProcessorContext.getPrimaryTaskId(basetype, cp.taskTagIndex),
						ctx, 
						9,
						"OseConnector");
				return;
			}
			String msg = "  validating connection for " +
					ProcessorContext.getPrimaryTaskName(basetype, cp.taskTagIndex);
			
			traceInit(log, msg);
			cur = StartupHelper.verifyConnection(log, ctx.getErrorContext(), cp);
			if (cur != null)  {
				LogHelper.logMessage(log, msg, cur);
			}
		}
	}
			
	/**
	 * Runs whether or not the base task is enabled. With no secondary params, the ids from
	 * getSecondaryTaskId and getSafSrcTaskId for the base are disabled with reason 8. Otherwise
	 * each instance is checked; a property failure disables both ids for that instance with reason
	 * 9 and ends the loop, while connection failures are only logged.
	 */
	public void verifySecondaryOutputProperties(ProcessorContext ctx, int basetype) {
		Map<String, ConnectionParams> opmap = propHelper.getSecondaryOutputParams(basetype);
		if (opmap == null || opmap.size() == 0) {
			disable(ProcessorContext.getSecondaryTaskId(basetype), 
					ctx, 
					8,
					"OseConnector");
			disable(ProcessorContext.getSafSrcTaskId(basetype), 
					ctx, 
					8,
					"OseConnector");
			return;
		}
		traceInit(log, "  validating properties for " + ProcessorContext.getSecondaryTaskName(basetype));
		for (ConnectionParams cp : opmap.values()) {
			traceInit(log, "  validating properties for " + 
					ProcessorContext.getSecondaryTaskName(basetype, cp.taskTagIndex));
			Exception cur = 
					StartupHelper.verifyConnectionProperties(log, ctx.getErrorContext(), cp, false);
			if (cur != null) {
				disable(ProcessorContext.getSecondaryTaskId(basetype, cp.taskTagIndex),
						ctx, 
						9,
						"OseConnector");
				disable(ProcessorContext.getSafSrcTaskId(basetype, cp.taskTagIndex),
						ctx, 
						9,
						"OseConnector");
				return;
			}
			String msg = "  validating connection for " +
					ProcessorContext.getSecondaryTaskName(basetype, cp.taskTagIndex);
			
			traceInit(log, msg);
			cur = StartupHelper.verifyConnection(log, ctx.getErrorContext(), cp);
			if (cur != null) {
				LogHelper.logMessage(log, msg, cur);
			}
		}
	}
	
	/**
	 * Missing params log 9022, disable the task with reason 8 and return false. A property failure
	 * disables the task with reason 9 and returns false. The live connection check runs only for
	 * MqParams; other parameter types pass once the property check succeeds.
	 */
	public boolean verifyInputProperties(ProcessorContext ctx, int task) {
		traceInit(log, "  validating properties for " + ProcessorContext.getTaskName(task));
		ConnectionParams cp = propHelper.getInputParams(task);
		if (cp == null) {
			ctx.getErrorContext().throttleError(log, "9022", ProcessorContext.getTaskName(task));
			disable(task, 
					ctx, 
					8,
					"OseConnector");
			return false;
		}
		traceInit(log, "  validating properties for " + 
				ProcessorContext.getTaskName(task) 
				+ cp.toString());
		Exception cur = StartupHelper.verifyConnectionProperties(log, ctx.getErrorContext(), cp, true);
		if (cur != null) {
			disable(task,
					ctx, 
					9,
					"OseConnector");
			return false;
		}
		if (!MqParams.class.isInstance(cp))
			return true;
		traceInit(log, "  validating connection for " + ProcessorContext.getTaskName(task));
		cur = StartupHelper.verifyConnection(log, ctx.getErrorContext(), cp);
		if (cur != null) {
			disable(task, 
					ctx, 
					9,
					"OseConnector");
			return true;
		}
		return true;
	}

	/**
	 * The boolean results are not used here; what matters is the disabling the checks may do,
	 * which the later start steps respect.
	 */
	public void verifyPropertiesInput(ProcessorContext ctx) {
		log.info("  validating properties ");
		verifyInputProperties(ctx, 200000000);
		verifyInputProperties(ctx, 300000000);
		verifyInputProperties(ctx, 400000000);
	}

	/**
	 * Checks all four primary output kinds before their secondary counterparts. Each check can
	 * disable tasks, which the start methods then skip.
	 */
	public void verifyPropertiesOutput(ProcessorContext ctx) {
		log.info("  validating properties ");
		verifyOutputProperties(ctx, 611000000);
		verifyOutputProperties(ctx, 631000000);
		verifyOutputProperties(ctx, 621000000);
		verifyOutputProperties(ctx, 641000000);
		verifySecondaryOutputProperties(ctx, 611000000);
		verifySecondaryOutputProperties(ctx, 631000000);
		verifySecondaryOutputProperties(ctx, 621000000);
		verifySecondaryOutputProperties(ctx, 641000000);
	}

}

/*
 * Runs one scoring context: a parent engine started on a server socket, plus three pools of cloned
 * engines (one per task type), each with its own database cache. createParent starts the parent
 * and checks its metadata and build numbers. It then starts a listener on the socket, a scheduled
 * heartbeat and one clone monitor per pool; DB cache monitors are started separately through
 * startDbCacheMonitor. Each clone monitor forks or execs an engine from the parent when its pool
 * wants more, and records the attempt in a CloneInfo under a tag; addNewConnection later finds
 * that record by the same tag when the engine connects. The shared isDecreasingCapacity flag makes
 * the heartbeat and monitors stand down; shutdown sets it and tears everything down, and a
 * successful createParent clears it.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.BaseThread;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.JvmInfo;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.OseThreadFactory;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.DbServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketMessageService;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

class ScoringContext extends InitTracer implements CsvConstants {

	static final Logger log = Logger.getLogger(ScoringContext.class);
	/**
	 * Handed both to the parent's init and to the listener; createParent marks the context dead
	 * when it is null.
	 */
	private final ServerSocket serverSock;
	private final OseWrapperParams oseParams;
	final ProcessorContext pCtx;
	private final OseErrorContext ectx;
	final String ident;
	final ConnectionServerContext csc;
	final ConnectionServerContext lcsc;
	final AtomicState runState;
	/**
	 * Read once from the params; every monitor pass forks when true and execs otherwise, and the
	 * clone tag gets F or E to match.
	 */
	final boolean canFork;

	/**
	 * Tracks one engine, parent or clone, from the moment it is requested until it is closed. Each
	 * timestamp stays 0 until its event happens, and the duration methods read 0 as not reached.
	 * Open records live in cloneData and move to closedCloneData on close.
	 */
	class CloneInfo {
		final String citag;
		public final AtomicReference<String> cilogname = new AtomicReference<String>();
		final AtomicLong tsinit = new AtomicLong(0);
		final AtomicLong tsclose = new AtomicLong(0);
		final AtomicLong tsexecdone = new AtomicLong(0);
		final AtomicLong tsconnectdone = new AtomicLong(0);
		final AtomicLong lastReportTime = new AtomicLong(0);
		final AtomicBoolean execFailed = new AtomicBoolean(false);
		public final AtomicReference<OseController> oseCon = new AtomicReference<OseController>();
		public final AtomicReference<OseSocketPipe> osePipe = new AtomicReference<OseSocketPipe>();

		CloneInfo(String tag) {
			// The tag is trimmed so that findCloneInfo(String), which trims its argument too,
			// still matches tags with stray spaces.
			this.citag = tag.trim();
			tsinit.set(System.currentTimeMillis());
		}

		/**
		 * Called on the exec path and for the parent; a nonzero tsexecdone is what marks a record
		 * as an exec rather than a fork.
		 */
		void setData(long tdone, OseSocketPipe pipe) {
			tsexecdone.set(tdone);
			osePipe.set(pipe);
		}

		/**
		 * The pipe and controller are taken with getAndSet, so a second close finds nulls and only
		 * refreshes tsclose. CloneInfo keeps identity equality, so the move into closedCloneData
		 * adds the record once.
		 */
		public void close() {
			tsclose.set(System.currentTimeMillis());
			OseSocketPipe p = osePipe.getAndSet(null);
			if (p != null) {
				p.close();
			}
			OseController o = oseCon.getAndSet(null);
			if (o != null) {
				o.shutdown();
			}
			cloneData.remove(this);
			closedCloneData.add(this);
		}

		/**
		 * True for fork clones and also for any record that connects without an exec timestamp,
		 * since only setData writes tsexecdone.
		 */
		public boolean isFork() {
			return tsexecdone.get() == 0;
		}

		public void connected(OseController ose, String logname) {
			cilogname.set(logname);
			tsconnectdone.set(System.currentTimeMillis());
			oseCon.set(ose);
		}

		/**
		 * Example: tsinit 1000 and tsconnectdone 1450 give 450. Before connection it returns 0
		 * instead of a negative value.
		 */
		public long connectMs() {
			long t2 = tsconnectdone.get();
			if (t2 == 0)
				return 0;
			return (t2 - tsinit.get());
		}

		/**
		 * While the record is open, the end point is the current time, so the value keeps growing
		 * until close fixes tsclose.
		 */
		public long elapsedMs() {
			long t2 = tsclose.get();
			if (t2 == 0)
				t2 = System.currentTimeMillis();
			return (t2 - tsinit.get());
		}

		/**
		 * Time from the request until the exec call returned a pipe; 0 for forks.
		 */
		public long execMs() {
			long t2 = tsexecdone.get();
			if (t2 == 0)
				return 0;
			return (t2 - tsinit.get());
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Zero durations and unset timestamps are left out, so a clone that is still pending
			// shows little more than ElapsedMs and CreateTs.
			if (this.isFork()) {
				sb.append("Fork");
			} else {
				sb.append("Exec");
			}
			sb.append(" ");
			// Appends the AtomicReference itself, whose toString prints the held log name, or null
			// before the engine connects.
			sb.append(cilogname);
			sb.append(" ");

			long longtime = this.execMs();
			if (longtime != 0) {
				sb.append("ExecMs");
				sb.append("=");
				sb.append(longtime);
				sb.append(" ");
			}
			longtime = this.connectMs();
			if (longtime != 0) {
				sb.append("ConnectMs");
				sb.append("=");
				sb.append(longtime);
				sb.append(" ");
			}
			longtime = this.elapsedMs();
			if (longtime != 0) {
				sb.append("ElapsedMs");
				sb.append("=");
				sb.append(longtime);
				sb.append(" ");
			}

			// A new formatter per call, because SimpleDateFormat must not be shared between
			// threads that log at the same time.
			SimpleDateFormat dt = new SimpleDateFormat(Constants.dateformatstr);
			longtime = tsinit.get();
			if (longtime > 0) {
				Date d = new Date(longtime);
				sb.append("CreateTs");
				sb.append("=");
				sb.append(dt.format(d));
				sb.append(" ");
			}
			longtime = tsconnectdone.get();
			if (longtime > 0) {
				Date d = new Date(longtime);
				sb.append("ConnectTs");
				sb.append("=");
				sb.append(dt.format(d));
				sb.append(" ");
			}
			longtime = tsclose.get();
			if (longtime > 0) {
				Date d = new Date(longtime);
				sb.append("StopTs");
				sb.append("=");
				sb.append(dt.format(d));
				sb.append(" ");
			}

			sb.append("tag");
			sb.append("=");
			sb.append(citag);

			return sb.toString();
		}
	}

	/**
	 * Serves as the Runnable for the scheduled heartbeat. The executor calls run on its own
	 * thread, and this thread object is never started itself.
	 */
	class ScoreContextHeartBeat extends BaseThread {
		private final ScoringContext sctx;

		public ScoreContextHeartBeat(ScoringContext c) {
			// Name joins the outer context ident, HeartBeat and a per-context sequence number, for
			// example SC1HeartBeat-t4.
			super(ident + "HeartBeat" + "-t" + c.threadcount.incrementAndGet());
			this.sctx = c;
		}

		/**
		 * Each beat pings the parent first and then every controller in the three pools. During a
		 * capacity decrease or shutdown it does nothing, so it does not touch controllers that are
		 * being removed.
		 */
		public void run() {
			running();

			try {
				if (sctx.isDecreasingCapacity.get())
					return;
				OseController par = sctx.getParent();
				heartbeat(par);
				heartbeat(200000000);
				heartbeat(300000000);
				heartbeat(400000000);
			} finally {
				doneRunning();
			}

		}

		/**
		 * Pings the set's controllers at indexes 0 to initsize-1. It then closes each controller
		 * that flushDeadOnes hands back through shutdown(o), which also moves that controller's
		 * record to history.
		 */
		private void heartbeat(int type) {
			OseControllerSet set = sctx.getControllerSet(type);
			for (int i = 0; i < set.initsize; i++) {
				OseController o = set.controllers.get(i);
				heartbeat(o);
			}
			// shut down the controllers this set reports as dead
			List<OseController> todo = set.flushDeadOnes();
			if (todo == null) return;
			for (OseController o : todo) {
				if (o != null) sctx.shutdown(o);
			}
			return;
		}

		/**
		 * Returns 1 for a non-empty reply and 0 otherwise; the callers ignore the value. Null and
		 * dead controllers are skipped without recording anything. A thrown error records both its
		 * own code and 5831, and an empty reply records 5832.
		 */
		private int heartbeat(OseController o) {
			if (o == null) {
				return 0;
			}
			if (o.isDead()) {
				return 0;
			}
			String response = null;
			try {
				response = o.heartBeat();
			} catch (OseCodedException e) {
				sctx.handleSCError(e);
				sctx.handleSCError("5831", o.toString());
				return 0;
			}
			if (!StringUtil.isEmpty(response)) {
				return 1;
			}
			sctx.handleSCError("5832", o.toString());
			return 0;
		}

	}

	/**
	 * Keeps one task's database cache loaded. It loads the cache once at start, then after every
	 * pauseMs either refreshes it or retries a first load that failed, and passes each non-empty
	 * measurement list to addGatheredMetrics. The AtomicInteger settings are held by reference, so
	 * values changed elsewhere are seen by the next sleep or initCache call.
	 */
	class DbContextMonitor extends BaseThread {
		private final ScoringContext sctx;
		private final DbServerContext dbsctx;
		private final int taskid;
		private final DbParams dbparams;
		private final TransactionMetadata meta;
		private final AtomicInteger cacheSize;
		private final AtomicInteger cacheMinSize;
		private final AtomicInteger locktimout;
		private final AtomicInteger pauseMs;
		private final AtomicLong ivlCount = new AtomicLong(0);

		public DbContextMonitor(ScoringContext c, int task, TransactionMetadata m, DbServerContext dbctx, DbParams dbp, AtomicInteger lockTimeOut, AtomicInteger cachesize, AtomicInteger minsize, AtomicInteger pause) {
			super(dbctx.getName() + "DbMonitor" + "-t" + c.threadcount.incrementAndGet());
			this.sctx = c;
			this.taskid = task;
			this.cacheSize = cachesize;
			this.cacheMinSize = minsize;
			this.pauseMs = pause;
			this.dbsctx = dbctx;
			this.dbparams = dbp;
			this.locktimout = lockTimeOut;
			this.meta = m;
		}

		public void run() {
			try {
				running(this.toString());
				boolean traceit = sctx.isTraceEnabled();
				long curivl = 0;
				List<TransactionMeas> meas = null;
				boolean cacheReady = false;
				// If the first load fails, cacheReady stays false and the loop retries initCache
				// instead of calling refreshCache.
				try {
					meas = dbsctx.
							initCache(meta, dbparams, locktimout, cacheSize, cacheMinSize, traceit);
					cacheReady = true;
				} catch (SQLException e1) {
					sctx.handleSCError("5836", e1);
				}
				// The target is a CopyOnWriteArraySet, so a list equal element by element to one
				// already held is not added a second time.
				if (meas != null && meas.size() > 0)
					sctx.addGatheredMetrics(this.taskid, meas);

			main: while (true) {
					curivl = ivlCount.incrementAndGet();
					// Under tracing this logs every 60th pass, for example passes 60, 120 and 180.
					if (curivl % 60 == 0 && traceit) {
						log.info(curivl + " " + this.toString());
					}
					try {
						// pauseMs is re-read every pass, so a changed interval takes effect on the
						// next sleep. An interrupt is the only way out.
						Thread.sleep(pauseMs.get());
					} catch (InterruptedException e1) {
						break main;
					}
					// The trace flag is read again after each sleep, so switching tracing on or
					// off takes effect without restarting the thread.
					traceit = sctx.isTraceEnabled();
					// During a decrease or shutdown the cache is left untouched, but the loop
					// keeps sleeping and checking.
					if (sctx.isDecreasingCapacity.get()) {
						continue;
					}

					try {
						if (cacheReady) {
							meas = dbsctx.refreshCache(traceit);
						} else {
							meas = dbsctx.initCache(meta, dbparams, locktimout, cacheSize, cacheMinSize, traceit);
							cacheReady = true;
						}
					} catch (SQLException e1) {
						// A failed load or refresh is tried again on the next pass.
						sctx.handleSCError("5836", e1);
						continue;
					}
					if (meas != null && meas.size() > 0)
						sctx.addGatheredMetrics(this.taskid, meas);
				}
			} finally {
				doneRunning();
			}
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append(dbsctx.toString());
			return sb.toString();
		}

	}

	/**
	 * Grows one pool. After every pauseMs it asks the pool whether more engines are needed and, if
	 * so, clones one engine from a parent by fork or exec. An interrupt, as sent by stopMonitor,
	 * is the only exit.
	 */
	class ScoreContextMonitor extends BaseThread {
		private final ScoringContext sctx;
		private final int task;
		private final String taskName;
		private final OseControllerSet cset;
		private final AtomicInteger pauseMs;
		private final AtomicLong ivlCount = new AtomicLong(0);

		public ScoreContextMonitor(ScoringContext c, OseControllerSet oseSet, AtomicInteger pause) {
			super(oseSet.ident + "Monitor" + "-t" + c.threadcount.incrementAndGet());
			this.sctx = c;
			this.task = oseSet.type;
			// The task name is resolved once here and becomes the first part of every clone tag
			// this monitor builds.
			this.taskName = InitTracer.getTaskName(oseSet.type);
			this.pauseMs = pause;
			this.cset = oseSet;
		}

		public void run() {
			try {
				running(this.toString());
				String msg = cset.ident + " ";
				String verb = "     cloning ";
				boolean traceit = sctx.isTraceEnabled();
				long curivl = 0;
			main: while (true) {
					curivl = ivlCount.incrementAndGet();
					if (curivl % 60 == 0 && traceit) {
						log.info(curivl + " " + msg + cset.toStringSizes());
					}
					try {
						Thread.sleep(pauseMs.get());
					} catch (InterruptedException e1) {
						break main;
					}
					if (sctx.isDecreasingCapacity.get()) {
						continue main;
					}
					// A pass with nothing needed skips cloning and leaves the pool's in-progress
					// mark as it was.
					if (!cset.areMoreEnginesNeeded()) {
						continue main;
					}

					// Trace output is suppressed for pools whose initsize is 0, even when tracing
					// is on.
					traceit = sctx.isTraceEnabled() && cset.initsize > 0;
					verb = "     cloning ";
					if (traceit) {
						LogHelper.logMessageDoing(log, verb, msg);
					}

					// If findOneToClone has to recreate the parent, its shutdown interrupts every
					// monitor, including this thread. Normally the next sleep then ends this loop,
					// while the freshly started monitor takes over.
					OseController par = ScoringContext.this.findOneToClone();
					if (par == null) {
						if (traceit) {
							LogHelper.logMessageOkDoneNot(log, verb, msg + "no parent to clone ");
						}
						continue main;
					}
					int clonecount = 0;
					// The pool is marked in progress before the attempt; this loop clears the mark
					// only when the attempt fails.
					cset.setInProgress(true);

					// The tag is the task name, the context ident, then F or E with the next fork
					// or exec number; for example, the third exec ends in E3. The counter advances
					// even when the attempt fails. The engine receives this tag, and
					// addNewConnection uses it later to find this record.
					StringBuilder sb = new StringBuilder();
					sb.append(taskName);
					sb.append(sctx.ident);
					if (sctx.canFork) {
						sb.append("F" + sctx.forkcount.incrementAndGet());
					} else {
						sb.append("E" + sctx.execcount.incrementAndGet());
					}

					CloneInfo ci = sctx.addCloneInfoIfNecessary(sb.toString());

					if (sctx.canFork) {
						verb = "     forking ";
						clonecount += fork(par, ci, traceit);
					} else {
						verb = "     execing ";
						clonecount += exec(par, ci, traceit);
					}

					if (clonecount > 0) {
						if (traceit) {
							LogHelper.logMessageOkDone(log, verb, msg + clonecount + " started ");
						}
						continue main;
					}
					cset.setInProgress(false);
					if (traceit) {
						LogHelper.logMessageOkDoneNot(log, verb, msg + "none started ");
					}

				}
			} finally {
				doneRunning();
			}
		}

		/**
		 * Returns 1 when the parent hands back a pipe and stamps the exec time on the record. A
		 * thrown error or a null pipe counts one exec failure and returns 0.
		 */
		private int exec(OseController clonepar, CloneInfo ci, boolean traceit) {
			OseSocketPipe p = null;
			try {
				p = clonepar.exec(task, ci.citag, false);
			} catch (OseCodedException e) {
				sctx.handleSCError(e);
			}
			if (p == null) {
				sctx.execcountfail.incrementAndGet();
				return 0;
			}
			long ts2 = System.currentTimeMillis();
			ci.setData(ts2, p);
			return 1;
		}

		/**
		 * Success is judged only by a non-empty pid. No timestamp is written, so the record stays
		 * a fork from here on.
		 */
		private int fork(OseController clonepar, CloneInfo ci, boolean traceit) {
			String pid = null;
			try {
				pid = clonepar.fork(task, ci.citag);
			} catch (OseCodedException e) {
				sctx.handleSCError(e);
			}
			if (StringUtil.isEmpty(pid)) {
				sctx.forkcountfail.incrementAndGet();
				return 0;
			} else {
				return 1;
			}
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			// pauseMs is printed through the AtomicInteger, so the text shows its current value.
			sb.append("PauseMs=" + pauseMs + " " + cset.toString());
			return sb.toString();
		}

	}

	/**
	 * Guards createParent. tryLock lets a second caller give up with a warning instead of waiting
	 * for a parent start that is already in progress.
	 */
	private final ReentrantLock runStateLock = new ReentrantLock();
	/**
	 * forkcount and execcount also number the clone tags; the fail counters count attempts that
	 * got no pid or no pipe. logStatus reports them all.
	 */
	final AtomicInteger forkcount = new AtomicInteger(0);
	final AtomicInteger execcount = new AtomicInteger(0);
	final AtomicInteger forkcountfail = new AtomicInteger(0);
	final AtomicInteger execcountfail = new AtomicInteger(0);
	/**
	 * Numbers the names of every thread this context creates.
	 */
	final AtomicInteger threadcount = new AtomicInteger(0);
	final AtomicInteger errorcount = new AtomicInteger(0);
	final AtomicInteger parentcount = new AtomicInteger(0);
	final AtomicLong goLiveTimeStamp = new AtomicLong(0);
	/**
	 * True until goOnline; it only changes the name that toString prints.
	 */
	private final AtomicBoolean isStage = new AtomicBoolean(true);
	/**
	 * Set by shutdown and by each capacity decrease; in this class only the end of a successful
	 * createParent clears it. While it is set the heartbeat does nothing, both monitor kinds skip
	 * their work, and increaseToFullCapacity does nothing.
	 */
	public final AtomicBoolean isDecreasingCapacity = new AtomicBoolean(false);
	/**
	 * Holds each distinct code once, while errorcount counts every occurrence; three 5836 errors
	 * give errorcount 3 and a single entry.
	 */
	private final CopyOnWriteArraySet<String> errorCodes = new CopyOnWriteArraySet<String>();
	/**
	 * Record of the current parent. Replacing it through setParent closes the old one.
	 */
	private final AtomicReference<CloneInfo> parent = new AtomicReference<CloneInfo>();
	/**
	 * Build numbers reported by the parent. A replacement parent must report an equal set or
	 * createParent fails, and isConsistentBuild compares against it.
	 */
	final AtomicReference<Set<String>> buildnums = new AtomicReference<Set<String>>();
	/**
	 * Open records are held here; close moves a record to closedCloneData, which is kept for the
	 * status report.
	 */
	final CopyOnWriteArraySet<CloneInfo> cloneData = new CopyOnWriteArraySet<CloneInfo>();
	final CopyOnWriteArraySet<CloneInfo> closedCloneData = new CopyOnWriteArraySet<CloneInfo>();
	/**
	 * One set per task type, filled by that task's DB monitor and printed by logStatus in verbose
	 * mode.
	 */
	final CopyOnWriteArraySet<List<TransactionMeas>> sgatheredMetrics = new CopyOnWriteArraySet<List<TransactionMeas>>();
	final CopyOnWriteArraySet<List<TransactionMeas>> agatheredMetrics = new CopyOnWriteArraySet<List<TransactionMeas>>();
	final CopyOnWriteArraySet<List<TransactionMeas>> bgatheredMetrics = new CopyOnWriteArraySet<List<TransactionMeas>>();

	/**
	 * Metadata of the current parent; the same object is pushed into all three controller sets.
	 */
	private final AtomicReference<TransactionMetadata> ocmeta = new AtomicReference<TransactionMetadata>();
	private final AtomicReference<OseControllerSet> syncControllers = new AtomicReference<OseControllerSet>();
	private final AtomicReference<OseControllerSet> asyncControllers = new AtomicReference<OseControllerSet>();
	private final AtomicReference<OseControllerSet> batchControllers = new AtomicReference<OseControllerSet>();

	/**
	 * Running monitor threads per task. A non-null reference turns the matching start method into
	 * a no-op, and the stop methods clear it.
	 */
	private final AtomicReference<ScoreContextMonitor> syncMon = new AtomicReference<ScoreContextMonitor>();
	private final AtomicReference<ScoreContextMonitor> ayncMon = new AtomicReference<ScoreContextMonitor>();
	private final AtomicReference<ScoreContextMonitor> byncMon = new AtomicReference<ScoreContextMonitor>();
	private final AtomicReference<DbContextMonitor> syncDbMon = new AtomicReference<DbContextMonitor>();
	private final AtomicReference<DbContextMonitor> ayncDbMon = new AtomicReference<DbContextMonitor>();
	private final AtomicReference<DbContextMonitor> byncDbMon = new AtomicReference<DbContextMonitor>();

	private final AtomicReference<ScoringContextListener> listener = new AtomicReference<ScoringContextListener>();
	/**
	 * Heartbeat schedule and its executor. While the future is set, startHeartBeat will not
	 * schedule a second heartbeat.
	 */
	private final AtomicReference<java.util.concurrent.ScheduledFuture<?>> heartBeatTask = new AtomicReference<java.util.concurrent.ScheduledFuture<?>>();
	private final AtomicReference<ScheduledExecutorService> heartBeatExecutor = new AtomicReference<ScheduledExecutorService>();

	private final DbServerContext dbSyncContext;
	private final DbServerContext dbAsyncContext;
	private final DbServerContext dbBatchContext;
	public final OseErrorContext errctx;
	public final ErrorHandler errHandler;

	public final AtomicInteger maxAcceptTimeoutsOnExec = new AtomicInteger(1);

	// task types: 200000000 synchronous, 300000000 asynchronous, 400000000 batch
	ScoringContext(ProcessorContext pctx, OseControllerContext octx, String id, ConnectionServerContext stgcsc, ConnectionServerContext lctx, int ssize, int asize, int bsize, ServerSocket ss) {
		// Each task type gets its own DbServerContext, named ident plus task name plus Db, and an
		// OseControllerSet sized by ssize, asize or bsize. All three sets share one clone connect
		// wait from the params. The staging connection context is tagged with this ident.
		this.ident = id;
		this.errctx = pctx.getErrorContext();
		this.errHandler = pctx.getEH();
		this.runState = new AtomicState(id);
		this.csc = stgcsc;
		this.csc.tag.set(id);

		this.dbSyncContext = new DbServerContext(200000000, id + InitTracer.getTaskName(200000000) + "Db", pctx.getErrorContext());
		this.dbAsyncContext = new DbServerContext(300000000, id + InitTracer.getTaskName(300000000) + "Db", pctx.getErrorContext());
		this.dbBatchContext = new DbServerContext(400000000, id + InitTracer.getTaskName(400000000) + "Db", pctx.getErrorContext());

		this.syncControllers.set(new OseControllerSet(200000000, ssize, id, this, octx.getOseParams().sasCloneConnectWaitMaxMs));
		this.asyncControllers.set(new OseControllerSet(300000000, asize, id, this, octx.getOseParams().sasCloneConnectWaitMaxMs));
		this.batchControllers.set(new OseControllerSet(400000000, bsize, id, this, octx.getOseParams().sasCloneConnectWaitMaxMs));
		this.oseParams = octx.getOseParams();
		this.serverSock = ss;
		this.lcsc = lctx;
		this.pCtx = pctx;
		this.ectx = pctx.getErrorContext();
		this.canFork = octx.getOseParams().canFork.get();
	}

	/**
	 * Returns null for anything but the three task types; startDbCacheMonitor rejects other values
	 * through getDbMonitor before it calls this.
	 */
	public DbServerContext getDbContext(int task) {
		if (task == 200000000)
			return this.dbSyncContext;
		if (task == 300000000)
			return this.dbAsyncContext;
		if (task == 400000000)
			return this.dbBatchContext;
		return null;
	}

	public ErrorHandler getEH() {
		return errHandler;
	}

	/**
	 * Offers a connected engine to one pool. If the pool accepts it, the engine's own tag finds
	 * the record the monitor created for it, or creates a new record when none matches, and marks
	 * it connected with the tag as its log name. The method synchronizes on this object, as
	 * addCloneInfoIfNecessary does, so the lookup and add cannot interleave with another
	 * connection.
	 */
	synchronized boolean addNewConnection(int task, OseController o) {
		OseControllerSet set = getControllerSet(task);
		if (set == null)
			return false;
		if (!set.addNewConnection(o))
			return false;

		String tag = o._ctx.tag.get();
		CloneInfo ci = addCloneInfoIfNecessary(tag);
		ci.connected(o, tag);
		ConnectionServerContext csc = pCtx.getConnectionContext(task);
		if (csc != null)
			csc.startComplete();

		return true;
	}

	/**
	 * Tries sync, then async, then batch, and returns the first task whose pool accepts the
	 * engine, or -1 if none does. The nested calls reenter the same lock.
	 */
	synchronized int addNewConnection(OseController o) {
		if (addNewConnection(200000000, o))
			return 200000000;
		if (addNewConnection(300000000, o))
			return 300000000;
		if (addNewConnection(400000000, o))
			return 400000000;
		return -1;
	}

	/**
	 * Unknown task values are dropped without notice.
	 */
	public void addGatheredMetrics(int task, List<TransactionMeas> meas) {
		if (task == 200000000) {
			sgatheredMetrics.add(meas);
		} else if (task == 300000000) {
			agatheredMetrics.add(meas);
		} else if (task == 400000000) {
			bgatheredMetrics.add(meas);
		}
	}

	/**
	 * Starts a parent engine on the server socket and, if the checks below pass, installs it as
	 * the clone source and starts the context's threads. Any failure leaves runState degraded or
	 * dead and returns null, and a call made while another caller holds the lock returns null at
	 * once. With isinit false, a running context is being replaced, so everything is shut down
	 * first.
	 */
	private OseController createParent(boolean isinit) {
		if (!this.runStateLock.tryLock()) {
			this.ectx.throttleWarn(log, "9102", toString());
			return null;
		}
		try {
			ServerSocket ss = this.serverSock;
			if (ss == null) {
				this.degrade("5821", "", true);
				return null;
			}

			if (!isinit) {
				this.shutdown();
			}

			LogHelper.logMessageDoing(log, "    starting ", "Parent " + this.toString());
			// init followed by start resets the run state, which shutdown leaves stopped.
			this.runState.init();
			this.runState.start();

			// parentcount gives each attempt a new ident ending in Parent1, Parent2 and so on, so
			// each attempt gets its own record.
			int parcount = this.parentcount.incrementAndGet();
			String parentident = this.ident + "Parent" + parcount;
			CloneInfo newParentInfo = this.addCloneInfoIfNecessary(parentident);
			OseController parose = OseController.create(this, this.csc, this.pCtx, this.oseParams, parentident);
			OseSocketPipe parpipe = null;
			try {
				parpipe = parose.init(0, parentident, ss, true);
			} catch (OseCodedException e) {
				this.handleSCError(e);
			}

			// Without a pipe the controller is shut down immediately and the context is marked
			// dead.
			if (parpipe == null) {
				parose.shutdownNow();
				this.degrade("5822", "", true);
				return null;
			}

			// setData gives the parent an exec timestamp, so its record reports as Exec.
			long ts2 = System.currentTimeMillis();
			parose._ctx.tag.set(parentident);
			newParentInfo.setData(ts2, parpipe);
			TransactionMetadata meta = parose.getMetadata();
			if (meta == null) {
				newParentInfo.close();
				runState.dead(new OseCodedException("5855"));
				return null;
			}

			// A parent that reports no build numbers, or numbers that differ from the previous
			// parent's, is closed and the context is marked dead. On the first start blds1 is null
			// and any set is accepted.
			Set<String> blds1 = this.buildnums.get();
			Set<String> blds2 = null;
			try {
				blds2 = parose.getBuildNums();
			} catch (OseCodedException e) {
				this.handleSCError(e);
			}
			String logname = this.oseParams.abbreviateLogNameForReporting(parpipe.LogFileName.get());
			if (blds2 == null) {
				newParentInfo.close();
				this.shutdown(parose);
				runState.dead(new OseCodedException("5823"));
				return null;
			}

			newParentInfo.connected(parose, logname);
			if (blds1 != null) {
				if (!blds1.equals(blds2)) {
					newParentInfo.close();
					this.shutdown(parose);
					this.runState.dead(new OseCodedException("5824"));
					return null;
				}
			}
			// Only a parent that passed the checks updates buildnums, metadata and the three sets.
			// Only then is it installed, which closes the previous parent's record.
			this.buildnums.set(blds2);
			LogHelper.logMessageDoing(log, "    buildnum ", parentident + " " + blds2.toString());
			this.ocmeta.set(meta);
			this.syncControllers.get().setMetadata(meta);
			this.asyncControllers.get().setMetadata(meta);
			this.batchControllers.get().setMetadata(meta);

			this.setParent(newParentInfo);

			// Restarts the threads that shutdown stopped; on a first start each start method finds
			// nothing running. Clearing isDecreasingCapacity afterwards lets the heartbeat and
			// monitors act again.
			this.startThreads(ss, meta);

			this.isDecreasingCapacity.set(false);
			this.csc.startComplete();
			LogHelper.logMessageOkDone(log, "    starting ", "Parent " + this.toString());
			return parose;
		} finally {
			this.runStateLock.unlock();
		}
	}

	/**
	 * Sets the decreasing flag before anything else, even when the set is missing. The set picks
	 * which controllers leave, given the caller's expected current level, and each one is closed
	 * through shutdown(o). Returns how many were closed.
	 */
	private int decreaseCapacityByOneNoLessThanHalfResulting(int type, int expectCurLevel) {
		this.isDecreasingCapacity.set(true);
		int count = 0;
		OseControllerSet set = this.getControllerSet(type);
		if (set == null)
			return 0;

		List<OseController> del = set.removeOneNoLessThanHalfResulting(expectCurLevel);
		if (del == null)
			return 0;

		for (OseController o : del) {
			LogHelper.logMessageDoing(log, "shuttingdown ", count + " " + o.toString());
			this.shutdown(o);
			if (this.isTraceEnabled()) {
				LogHelper.logMessageOkDone(log, "shuttingdown ", count + " " + o.toString());
			}
			count++;
		}

		return count;
	}

	/**
	 * Applies a one-step decrease to each pool in turn and returns the total closed, for example 1
	 * + 0 + 1 = 2.
	 */
	int decreaseCapacityByOneNoLessThanHalfResulting(int secLevel, int aecLevel, int becLevel) {
		int count = 0;

		count += decreaseCapacityByOneNoLessThanHalfResulting(200000000, secLevel);
		count += decreaseCapacityByOneNoLessThanHalfResulting(300000000, aecLevel);
		count += decreaseCapacityByOneNoLessThanHalfResulting(400000000, becLevel);

		return count;
	}

	/**
	 * Records the error, then either marks runState dead with the same code or merely degraded, as
	 * isdead decides.
	 */
	public void degrade(String reason, String moreinfo, boolean isdead) {
		this.handleSCError(reason, moreinfo);
		if (isdead) {
			this.runState.dead(new OseCodedException(reason));
		} else {
			this.runState.degrade(reason);
		}
	}

	/**
	 * Looks at one controller from each pool, batch first, then async, then sync, and returns the
	 * first responsive one. getOne decides which controller of a pool is offered.
	 */
	private OseController findAny() {
		OseController o = this.batchControllers.get().getOne();
		if (o != null && o.isResponsive())
			return o;
		o = this.asyncControllers.get().getOne();
		if (o != null && o.isResponsive())
			return o;
		o = this.syncControllers.get().getOne();
		if (o != null && o.isResponsive())
			return o;
		return null;
	}

	/**
	 * Compares by identity, and only against open records.
	 */
	CloneInfo findCloneInfo(OseController o) {
		for (CloneInfo c : cloneData) {
			if (c != null) {
				if (c.oseCon.get() == o) {
					return c;
				}
			}
		}

		return null;
	}

	/**
	 * t must not be null; it is trimmed to match the trimmed citag. Only open records are
	 * searched, so the tag of a closed record is not found.
	 */
	CloneInfo findCloneInfo(String t) {
		String usetag = t.trim();
		String msg = "tag:" + t + " using:" + usetag;
		if (this.isTraceEnabled()) {
			LogHelper.logMessageDoing(log, "   searching ", msg);
		}

		for (CloneInfo c : cloneData) {
			if (c.citag.equals(usetag)) {
				if (this.isTraceEnabled()) {
					LogHelper.logMessageOkDone(log, "       found ", msg + " in " + c.toString());
				}
				return c;
			}
		}

		return null;
	}

	/**
	 * Returns the open record with this tag or adds a new one. The method is synchronized so that
	 * two threads asking for the same new tag end up sharing a single record.
	 */
	synchronized CloneInfo addCloneInfoIfNecessary(String tag) {
		CloneInfo ci = this.findCloneInfo(tag);
		if (ci != null) {
			return ci;
		}

		if (this.isTraceEnabled()) {
			LogHelper.logMessageDoing(log, "      adding ", "CloneInfo=" + tag);
		}

		ci = new CloneInfo(tag);
		this.cloneData.add(ci);
		return ci;
	}

	/**
	 * Falls back in three steps: the responsive parent, then any responsive pooled controller,
	 * then a new parent from createParent(false), which first shuts the whole context down. Each
	 * fallback is logged as info.
	 */
	private OseController findOneToClone() {
		OseController par = this.getParent();
		if (par != null)
			return par;

		// this is bad, however the best we can do is find another,
		// possibly already connected, parent.
		this.handleSCInfo("5825", "");
		par = this.findAny();
		if (par != null) {
			this.handleSCInfo("5826", par.toString());
			return par;
		}

		// this would be required if parent failed to be created on startup, or died at run time
		// and no other sessions were available.
		this.handleSCInfo("5827", "");
		par = this.createParent(false);
		return par;
	}

	/**
	 * Valid only for the three task types; any other value makes getControllerSet return null.
	 */
	public int getCapacity(int task) {
		return this.getControllerSet(task).initsize;
	}

	OseControllerSet getControllerSet(int type) {
		if (type == 200000000)
			return this.syncControllers.get();
		if (type == 300000000)
			return this.asyncControllers.get();
		if (type == 400000000)
			return this.batchControllers.get();
		return null;
	}

	/**
	 * Largest initsize of the three pools; sizes 4, 2 and 6 give 6.
	 */
	int getMaxCapacity() {
		OseControllerSet sset = getControllerSet(200000000);
		OseControllerSet aset = getControllerSet(300000000);
		OseControllerSet bset = getControllerSet(400000000);
		int max = sset.initsize;
		if (aset.initsize > max)
			max = aset.initsize;
		if (bset.initsize > max)
			max = bset.initsize;
		return max;
	}

	TransactionMetadata getMetadata() {
		return this.ocmeta.get();
	}

	private AtomicReference<ScoreContextMonitor> getMonitor(int task) {
		if (task == 200000000)
			return syncMon;
		if (task == 300000000)
			return ayncMon;
		if (task == 400000000)
			return byncMon;
		return null;
	}

	private AtomicReference<DbContextMonitor> getDbMonitor(int task) {
		if (task == 200000000)
			return syncDbMon;
		if (task == 300000000)
			return ayncDbMon;
		if (task == 400000000)
			return byncDbMon;
		return null;
	}

	public CopyOnWriteArraySet<List<TransactionMeas>> getMetrics(int task) {
		if (task == 200000000)
			return sgatheredMetrics;
		if (task == 300000000)
			return agatheredMetrics;
		if (task == 400000000)
			return bgatheredMetrics;
		return null;
	}

	/**
	 * An unresponsive parent counts as absent, which sends findOneToClone and pingMetadata to
	 * their fallbacks.
	 */
	private OseController getParent() {
		CloneInfo ci = this.parent.get();
		if (ci != null) {
			OseController o = ci.oseCon.get();
			if (o != null && o.isResponsive()) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Ends the staged naming in toString and stamps the go-live time shown by logStatus.
	 */
	public void goOnline() {
		this.isStage.set(false);
		this.goLiveTimeStamp.set(System.currentTimeMillis());
	}

	/**
	 * Every handleSCError form counts the error and remembers its code before the error context
	 * does the throttled logging.
	 */
	void handleSCError(OseCodedException e) {
		this.errorcount.incrementAndGet();
		this.errorCodes.add(e.error_code);
		this.ectx.throttleError(log, e, this.toString());
	}

	private void handleSCError(String c, Exception e) {
		this.errorcount.incrementAndGet();
		this.errorCodes.add(c);
		this.ectx.throttleException(log, e, c, "0000", this.toString());
	}

	/**
	 * ident is a clone tag; the matching open record, if any, is flagged execFailed.
	 */
	void handleSCErrorPipeExecFailed(String ident, String c, Exception e) {
		this.handleSCError(c, e);
		CloneInfo ci = this.findCloneInfo(ident);
		if (ci != null) {
			ci.execFailed.set(true);
		}
	}

	void handleSCError(String c, String moreInfo) {
		this.errorcount.incrementAndGet();
		this.errorCodes.add(c);
		this.ectx.throttleError(log, c, moreInfo + " " + this.toString());
	}

	void handleSCInfo(String c, String moreInfo) {
		this.ectx.throttleInfo(log, c, moreInfo + " " + this.toString());
	}

	/**
	 * Returns 1 if the set accepted a one-step rise for the caller's expected level.
	 */
	private int increaseCapacityByOneNoMoreThanHalfResulting(int type, int expectCurLevel) {
		OseControllerSet set = this.getControllerSet(type);
		if (set == null)
			return 0;

		if (set.setDesiredSizeHigherByOneNoMoreThanHalf(expectCurLevel))
			return 1;
		return 0;
	}

	/**
	 * The results for each set are discarded; the caller always gets 0.
	 */
	int increaseCapacityByOneNoMoreThanHalfResulting(int synccurlevel, int asynccurlevel, int batchcurlevel) {
		this.increaseCapacityByOneNoMoreThanHalfResulting(200000000, synccurlevel);
		this.increaseCapacityByOneNoMoreThanHalfResulting(300000000, asynccurlevel);
		this.increaseCapacityByOneNoMoreThanHalfResulting(400000000, batchcurlevel);
		return 0;
	}

	/**
	 * Does nothing during a decrease or shutdown; otherwise sets every pool to full capacity.
	 * Returns 0 in both cases.
	 */
	int increaseToFullCapacity() {
		if (this.isDecreasingCapacity.get())
			return 0;
		this.increaseToFullCapacity(200000000, false);
		this.increaseToFullCapacity(300000000, false);
		this.increaseToFullCapacity(400000000, false);
		return 0;
	}

	private void increaseToFullCapacity(int type, boolean shouldaccept) {
		OseControllerSet set = this.getControllerSet(type);
		if (set != null)
			set.setFullCapacity(true);
	}

	OseController initializeParent() {
		return this.createParent(true);
	}

	/**
	 * True only when all three pools report reaching their desired level; a missing set counts as
	 * not reached.
	 */
	boolean isConnectedToDesiredLevel() {
		if (!this.isConnectedToDesiredLevel(200000000))
			return false;
		if (!this.isConnectedToDesiredLevel(300000000))
			return false;
		if (!this.isConnectedToDesiredLevel(400000000))
			return false;
		return true;
	}

	private boolean isConnectedToDesiredLevel(int task) {
		OseControllerSet set = this.getControllerSet(task);
		if (set == null)
			return false;
		return set.isConnectedToDesiredLevel();
	}

	/**
	 * Returns false if either set is null. Under tracing a mismatch is logged with the actual and
	 * expected values.
	 */
	boolean isConsistentBuild(Set<String> b) {
		boolean match = false;
		Set<String> blds = this.buildnums.get();
		if (b != null && blds != null) {
			match = blds.equals(b);
		}
		if (this.isTraceEnabled() && !match) {
			StringBuilder sb = new StringBuilder();
			sb.append("actual=");
			if (b != null)
				sb.append(b.toString());
			sb.append(" exp=");
			if (blds != null)
				sb.append(blds.toString());
			LogHelper.logMessageOkDoneNot(log, "    checking ", sb.toString());
		}
		return match;
	}

	private boolean isTraceEnabled() {
		// Tracing is on if this logger, this object's init trace or the system-wide admin trace
		// flag enables it.
		return log.isTraceEnabled() || this.getTraceInit() || SystemContext.TraceSASAdmin.get();
	}

	/**
	 * Logs only pools whose initsize is above 0; the count it returns stays 0.
	 */
	private int logSetLevels() {
		int count = 0;
		if (this.syncControllers.get().initsize > 0)
			log.info(this.syncControllers.get().toString());
		if (this.asyncControllers.get().initsize > 0)
			log.info(this.asyncControllers.get().toString());
		if (this.batchControllers.get().initsize > 0)
			log.info(this.batchControllers.get().toString());
		return count;
	}

	public void logDbConnectionInfo(String who) {
        LogHelper.logheader(log, " MEH Connection Info   ", who);
		if (this.dbSyncContext != null) this.dbSyncContext.logConnections(log);
		if (this.dbAsyncContext != null) this.dbAsyncContext.logConnections(log);
		if (this.dbBatchContext != null) this.dbBatchContext.logConnections(log);
        LogHelper.logfooter(log, " MEH Connection Info   ", who);
	}

	/**
	 * Writes a multi-line report in this order: identity, run state with go-live time, JVM and
	 * socket info, fork, exec and error counts, connection contexts and each pool, the listener,
	 * then open and closed clone records. In verbose mode it adds DB connections and every
	 * gathered measurement.
	 */
	void logStatus() {
		log.info(this.toString());

		StringBuilder sb = new StringBuilder();
		sb.append(this.runState.toStringElapsed());
		long longtime = goLiveTimeStamp.get();
		if (longtime > 0) {
			sb.append(" ");
		    SimpleDateFormat dt = new SimpleDateFormat(Constants.dateformatstr); 	 
		    Date d = new Date(longtime);
		    sb.append("LiveTs"); 	 
		    sb.append("="); 	 
		    sb.append(dt.format(d));
		}
		log.info(sb.toString());

		log.info(JvmInfo.toString(this.oseParams.getTransactionEncoding(), 0, false));
		log.info(this.ident + " " + SocketMessageService.toString(this.serverSock));
		
		StringBuilder sb1 = new StringBuilder();
		// A fail count appears only beside a nonzero success count; 0 forks with 2 failures prints
		// nothing for forks.
		if (this.forkcount.get() > 0) {
			sb1.append("ForkCount");
			sb1.append("=");
			sb1.append(this.forkcount.get());
			int fail = this.forkcountfail.get();
			if (fail > 0) {
				sb1.append(" ");
				sb1.append("ForkFailCount");
				sb1.append("=");
				sb1.append(fail);
				sb1.append(" ");
			}
		}
		if (this.execcount.get() > 0) {
			sb1.append("ExecCount");
			sb1.append("=");
			sb1.append(this.execcount.get());
			int fail = this.execcountfail.get();
			if (fail > 0) {
				sb1.append(" ");
				sb1.append("ExecFailCount");
				sb1.append("=");
				sb1.append(fail);
			}
		}

		// Shows the total next to the distinct codes, for example ErrorCount=3 [5836].
		if (this.errorcount.get() > 0) {
			sb1.append(" ");
			sb1.append("ErrorCount");
			sb1.append("=");
			sb1.append(this.errorcount.get());
			sb1.append(" ");
			sb1.append(this.errorCodes.toString());
		}
		log.info(sb1.toString());
		this.csc.logConnections(log);
		this.syncControllers.get().logStatus();
		this.asyncControllers.get().logStatus();
		this.batchControllers.get().logStatus();

	    if (SystemContext.UseVerboseReports.get()) {
	    	log.info("Listener:  ");
	    	this.lcsc.logConnections(log);
	    }
	    else {
	    	log.info("Listener:  " + this.lcsc.toString());
	    }
		
		int count = 1;
		log.info("CloneInfo");
		for (CloneInfo f : cloneData) {
			log.info(count++ + " " + f.toString());
		}

		count = 1;
		if (closedCloneData.size() > 0) {
			log.info("CloneInfoHistory");
			for (CloneInfo f : closedCloneData) {
				log.info(count++ + " " + f.toString());
			}
		}

	    if (SystemContext.UseVerboseReports.get()) {   
	    	this.logDbConnectionInfo(this.ident);
		
	       for (List<TransactionMeas> lm : sgatheredMetrics) {
				for (TransactionMeas m : lm) {
					if (m != null) {
						log.info(m.toString());
					}
				}
		   }
	       for (List<TransactionMeas> lm : agatheredMetrics) {
			  for (TransactionMeas m : lm) {
				 if (m != null) {
					 log.info(m.toString());
				  }
			    }
		     }
	       for (List<TransactionMeas> lm : bgatheredMetrics) {
				for (TransactionMeas m : lm) {
					if (m != null) {
						log.info(m.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns null when there is no responsive parent, or when its ping throws IOException, which
	 * is recorded as 5834.
	 */
	public TransactionMetadata pingMetadata() {
		OseController r = getParent();
		if (r == null)
			return null;
		TransactionMetadata m = null;
		try {
			try {
				m = r.pingMetadata();
			} catch (IOException e) {
				this.handleSCError("5834", e);
			}
			return m;
		} finally {
		}
	}

	/**
	 * Swaps the parent atomically and closes the previous parent's record, which shuts down its
	 * engine and moves it to history. The new record is added to cloneData, where the set keeps a
	 * single entry if it is already there. Passing null, as shutdown does, only closes the old
	 * parent.
	 */
	private CloneInfo setParent(CloneInfo pci) {
		CloneInfo oldpci = this.parent.getAndSet(pci);
		if (oldpci != null)
			oldpci.close();
		if (pci != null) {
			this.cloneData.add(pci);
		}
		return oldpci;
	}

	/**
	 * Sets the decreasing flag before stopping threads, so a heartbeat or monitor pass that is
	 * still running stands down. Then it stops threads before closing engines, and closes each DB
	 * context through stopAll, stop and stopComplete. runState is marked stopComplete last.
	 */
	void shutdown() {
		LogHelper.logMessageDoing(log, "shuttingdown ", this.toString());
		this.runState.stop();
		this.isDecreasingCapacity.set(true);
		this.setParent(null);
		this.stopThreads();
		this.stopEngines();
		this.dbSyncContext.stopAll();
		this.dbAsyncContext.stopAll();
		this.dbBatchContext.stopAll();
		this.dbSyncContext.stop();
		this.dbAsyncContext.stop();
		this.dbBatchContext.stop();
		this.dbSyncContext.getState().stopComplete();
		this.dbAsyncContext.getState().stopComplete();
		this.dbBatchContext.getState().stopComplete();
		this.runState.stopComplete();
		LogHelper.logMessageOkDone(log, "shuttingdown ", this.toString());
	}

	/**
	 * A controller with no open record is shut down directly and reported as 5833; otherwise
	 * closing its record shuts it down.
	 */
	void shutdown(OseController o) {
		CloneInfo ci = this.findCloneInfo(o);
		if (ci == null) { // should not happen
			o.shutdown();
			this.handleSCError("5833", o.toString());
			return;
		}
		ci.close();
	}

	/**
	 * Starts a cache monitor for each task, using the current parent's metadata and the per-task
	 * timeout, cache size and minimum size from pp. A task that already has a monitor is left as
	 * it is.
	 */
	public void startDbCacheMonitor(DbParams db, ProcessorParams pp) {
		TransactionMetadata m = this.getMetadata();

		int task = 200000000;
		this.startDbCacheMonitor(task, m, db, pp.getInputTaskDbTimeout(task), pp.getInputTaskDbCacheSize(task), pp.getInputTaskDbCacheMinSize(task));
		
		task = 300000000;
		this.startDbCacheMonitor(task, m, db, pp.getInputTaskDbTimeout(task), pp.getInputTaskDbCacheSize(task), pp.getInputTaskDbCacheMinSize(task));

		task = 400000000;
		this.startDbCacheMonitor(task, m, db, pp.getInputTaskDbTimeout(task), pp.getInputTaskDbCacheSize(task), pp.getInputTaskDbCacheMinSize(task));
	}

	/**
	 * All DB monitors pause for sasMonitorSleepIvlMs between passes.
	 */
	public void startDbCacheMonitor(int task, TransactionMetadata m, DbParams dbp, AtomicInteger dbtimeout, AtomicInteger cachesize, AtomicInteger minlev) {
		AtomicReference<DbContextMonitor> thref = this.getDbMonitor(task);
		if (thref == null)
			return;
		DbContextMonitor th = thref.get();
		if (th != null) {
			return;
		}
		DbServerContext dbc = this.getDbContext(task);
		String taskName = dbc.getName();
		if (this.isTraceEnabled()) {
			LogHelper.logMessageDoing(log, "    starting ", taskName);
		}
		th = new DbContextMonitor(this, task, m, dbc, dbp, dbtimeout, cachesize, minlev, this.oseParams.sasMonitorSleepIvlMs);
		
		th.start();
		if (this.isTraceEnabled()) {
			LogHelper.logMessageOkDone(log, "    starting ", taskName);
		}
		thref.set(th);
		return;
	}

	private void startHeartBeat() {
		startHeartBeat(this.oseParams.sasHeartBeatMs.get());
	}

	/**
	 * Only one heartbeat is scheduled at a time. The first beat runs after 100 ms, then one every
	 * schedPeriodMs; with fixed-rate scheduling, a beat that overruns delays the next one instead
	 * of overlapping it.
	 */
	private void startHeartBeat(int schedPeriodMs) {
		String taskName = this.ident + "HeartBeat";

		java.util.concurrent.ScheduledFuture<?> hbtask = this.heartBeatTask.get();
		if (hbtask != null) {
			return;
		}
		String msg = taskName + " initial delay = " + 100 + "ms," + " subsequent period=" + schedPeriodMs + "ms";
		LogHelper.logMessageDoing(log, "    starting ", msg);

		ScheduledExecutorService es = Executors.newSingleThreadScheduledExecutor(new OseThreadFactory(taskName, Thread.NORM_PRIORITY));
		ScoreContextHeartBeat m = new ScoreContextHeartBeat(this);
		java.util.concurrent.ScheduledFuture<?> est = es.scheduleAtFixedRate(m, 100, schedPeriodMs, TimeUnit.MILLISECONDS);
		this.heartBeatExecutor.set(es);

		this.heartBeatTask.set(est);

		if (this.isTraceEnabled()) {
			LogHelper.logMessageOkDone(log, "    starting ", msg);
		}
		return;
	}

	/**
	 * Sets the socket's accept timeout from sasAcceptAsyncTimeoutMs, so accept calls on it time
	 * out after that many milliseconds. If setting it fails, the error is logged and the listener
	 * still starts.
	 */
	private void startListener(ServerSocket ss, TransactionMetadata meta) {
		ScoringContextListener listen = this.listener.get();
		if (listen != null)
			return;

		String taskName = this.lcsc.getName();
		try {
			ss.setSoTimeout(this.oseParams.sasAcceptAsyncTimeoutMs.get());
		} catch (SocketException e) {
			log.error(taskName, e);
		}

		LogHelper.logMessageDoing(log, "    starting ", taskName);
		ScoringContextListener th = new ScoringContextListener(
				this, pCtx, meta, this.oseParams, ss, this.oseParams,
				this.lcsc);

		th.start();
		this.lcsc.startComplete();
		if (this.isTraceEnabled()) {
			LogHelper.logMessageOkDone(log, "    starting ", taskName);
		}
		this.listener.set(th);
		return;
	}

	/**
	 * Starts the pool's clone monitor unless one is already running; it pauses for
	 * sasMonitorSleepIvlMs between passes.
	 */
	private void startMonitor(int task) {
		AtomicReference<ScoreContextMonitor> thref = this.getMonitor(task);
		if (thref == null)
			return;

		ScoreContextMonitor th = thref.get();
		if (th != null)
			return;

		OseControllerSet s = this.getControllerSet(task);
		String taskName = "Monitor" + s.ident;
		if (this.isTraceEnabled()) {
			LogHelper.logMessageDoing(log, "    starting ", taskName);
		}
		th = new ScoreContextMonitor(this, s, this.oseParams.sasMonitorSleepIvlMs);
		th.start();
		if (this.isTraceEnabled()) {
			LogHelper.logMessageOkDone(log, "    starting ", taskName);
		}
		thref.set(th);
		return;
	}

	/**
	 * Starts the listener, then the heartbeat, then the three clone monitors; DB cache monitors
	 * are not started here.
	 */
	private void startThreads(ServerSocket ss, TransactionMetadata meta) {
		this.startListener(ss, meta);
		this.startHeartBeat();
		this.startMonitor(200000000);
		this.startMonitor(300000000);
		this.startMonitor(400000000);

	}

	/**
	 * Closes every open record, which shuts down its engine and moves it to history, then empties
	 * the three pools. The loop iterates a CopyOnWriteArraySet snapshot, so removals made by close
	 * do not disturb it.
	 */
	private void stopEngines() {
		for (CloneInfo ci : this.cloneData) {
			ci.close();
		}
		int task = 200000000;
		OseControllerSet s = this.getControllerSet(task);
		if (s != null)
			s.removeAll();
		task = 300000000;
		s = this.getControllerSet(task);
		if (s != null)
			s.removeAll();
		task = 400000000;
		s = this.getControllerSet(task);
		if (s != null)
			s.removeAll();
	}

	/**
	 * cancel(true) interrupts a beat in progress, and the executor is then shut down so its thread
	 * ends.
	 */
	private void stopHeartBeat() {
		String taskName = this.ident + "HeartBeat";
		LogHelper.logMessageDoing(log, "    stopping ", taskName);
		java.util.concurrent.ScheduledFuture<?> hbtask = this.heartBeatTask.getAndSet(null);
		if (hbtask != null) {
			hbtask.cancel(true);
		}
		ScheduledExecutorService hbes = this.heartBeatExecutor.getAndSet(null);
		if (hbes != null) {
			hbes.shutdown();
		}
		if (this.isTraceEnabled()) {
			LogHelper.logMessageOkDone(log, "    stopping ", taskName);
		}

		return;
	}

	/**
	 * The listener's connection context is stopped before the thread is interrupted.
	 */
	private void stopListener() {
		String taskName = this.lcsc.getName();
		ScoringContextListener th = this.listener.getAndSet(null);
		if (th == null)
			return;

		LogHelper.logMessageDoing(log, "    stopping ", taskName);
		this.lcsc.stop();
		th.interrupt();
		if (this.isTraceEnabled()) {
			LogHelper.logMessageOkDone(log, "    stopping ", taskName);
		}
		return;
	}

	/**
	 * getAndSet(null) means a repeated or concurrent stop finds nothing to do. The interrupt ends
	 * the monitor's sleep, which breaks its loop.
	 */
	public void stopDbCacheMonitor(int task) {
		AtomicReference<DbContextMonitor> thref = this.getDbMonitor(task);
		if (thref == null)
			return;
		DbContextMonitor th = thref.getAndSet(null);
		if (th == null)
			return;

		String taskName = this.ident + InitTracer.getTaskName(task) + "Monitor";
		if (this.isTraceEnabled()) {
			LogHelper.logMessageDoing(log, "    stopping ", taskName);
		}
		th.interrupt();
		if (this.isTraceEnabled()) {
			LogHelper.logMessageOkDone(log, "    stopping ", taskName);
		}
		return;
	}

	private void stopMonitor(int task) {
		AtomicReference<ScoreContextMonitor> thref = this.getMonitor(task);
		if (thref == null)
			return;
		ScoreContextMonitor th = thref.getAndSet(null);
		if (th == null)
			return;

		OseControllerSet s = this.getControllerSet(task);

		String taskName = "Monitor" + s.ident;
		if (this.isTraceEnabled()) {
			LogHelper.logMessageDoing(log, "    stopping ", taskName);
		}
		// The interrupt makes the monitor's sleep throw, which ends its loop.
		th.interrupt();
		if (this.isTraceEnabled()) {
			LogHelper.logMessageOkDone(log, "    stopping ", taskName);
		}
		return;
	}

	/**
	 * Each stop method does nothing when its thread is not running, so a second call to this
	 * method has no effect.
	 */
	private void stopThreads() {
		this.stopListener();
		this.stopHeartBeat();

		this.stopDbCacheMonitor(200000000);
		this.stopDbCacheMonitor(300000000);
		this.stopDbCacheMonitor(400000000);

		this.stopMonitor(200000000);
		this.stopMonitor(300000000);
		this.stopMonitor(400000000);
	}

	/**
	 * For ident SC1, before goOnline and with no parent checked, this gives "SC1
	 * StagedScoreContext no metadata available  ".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(this.ident);
		sb.append(" ");
		String stagestr = "ScoreContext";
		if (this.isStage.get()) {
			stagestr = "StagedScoreContext";
		}
		sb.append(stagestr);
		sb.append(" ");
		Set<String> b = this.buildnums.get();
		if (b != null)
			sb.append(b.toString());
		else
			sb.append("no metadata available ");
		sb.append(" ");

		return sb.toString();
	}

	/**
	 * One line for the context, one per pool, then the summary lines of each DB context.
	 */
	public List<String> toSummary() {
		List<String> lines = new ArrayList<String>();

		lines.add(this.toString());
		lines.add(this.syncControllers.get().toString());
		lines.add(this.asyncControllers.get().toString());
		lines.add(this.batchControllers.get().toString());

		lines.addAll(this.dbSyncContext.toSummary());
		lines.addAll(this.dbAsyncContext.toSummary());
		lines.addAll(this.dbBatchContext.toSummary());

		return lines;
	}

	/**
	 * Polls until all pools reach their desired level, the run state becomes dead, stopping or
	 * stopped, the thread is interrupted, or the interval budget runs out. Returns whether the
	 * level was reached.
	 */
	boolean waitForLevelReached() {

		int count = 0;
		int maxivls = oseParams.sasStartSleepIvlsMax.get();
		int sleepms = oseParams.sasStartSleepIvlMs.get();
		String msg = "ScoreEngine, checking every " + sleepms + "ms, " + this.ident + ", state=" + this.runState.getStateName() + " ";
		LogHelper.logMessageDoing(log, " waiting for ", msg + count + "/" + maxivls);
		logSetLevels();
		while (true) {
			if (count % 60 == 0 && this.isTraceEnabled()) {
				LogHelper.logMessageDoing(log, " waiting for ", msg + count + "/" + maxivls);
				logSetLevels();
			}

			try {
				Thread.sleep(sleepms);
			} catch (InterruptedException e1) {
				break;
			}
			if (this.runState.isDead()
					||
					this.runState.isStopping()
					||
					this.runState.isStopped()
					)
				break;
			if (this.isConnectedToDesiredLevel())
				break;
			// count is tested before it is incremented, so with maxivls 3 the loop sleeps up to
			// four times; with sleepms 500 that is about 2 s.
			if (count++ >= maxivls)
				break;
		}

		// The level is checked again after the loop, so a stop or timeout that coincides with the
		// level being reached still returns true.
		if (this.isConnectedToDesiredLevel()) {
			LogHelper.logMessageOkDone(log, " waiting for ", msg + count + "/" + maxivls);
			logSetLevels();
			return true;
		}
		LogHelper.logMessageOkDoneNot(log, " waiting for ", msg + count + "/" + maxivls);
		logSetLevels();
		return false;
	}

}

/*
 * Launches external Python scoring processes, accepts socket connections on the configured port,
 * and hands them transactions through a bounded queue. start() sizes the queues and thread pool
 * once; startPython() opens the listener, which gives each connection to a PythonSocket task in
 * the pool, and launches one PythonStartThread per missing process. submit() enqueues a
 * transaction and waits on it for a notify or the timeout. redeploy() starts new processes beside
 * the old ones and asks getTrxQueue() to switch queues; a later redeployCleanup() call wakes
 * RedeployCleanup to cancel the old connections. All state is static and shared between instances.
 */
package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.PythonAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.SAS;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.engine.sas.meta.ModelSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufDynamic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PythonController extends Python {

	/**
	 * Monitor that RedeployCleanup waits on; stop() and redeployCleanup() notify it, so each
	 * notify runs one cleanup pass or, after RedeployCleanup.stop(), ends that thread.
	 */
	public static final Object lock = new Object();
	public static final Logger logger = LogManager.getLogger(PythonController.class);

	/**
	 * Processes currently alive: starter threads add on launch and remove on exit, and its size
	 * gates submit() and decides the Down status.
	 */
	public static final Set<Process> pythonProcesses = ConcurrentHashMap.newKeySet();
	/**
	 * Snapshot of the processes running when redeploy() began; when exits drain it to empty, the
	 * redeploy flag is cleared.
	 */
	public static final Set<Process> redeployPythonProcesses = ConcurrentHashMap.newKeySet();
	public static final Set<Thread> startThreads = ConcurrentHashMap.newKeySet();
	/**
	 * Futures of the connections open when redeploy() began, which RedeployCleanup cancels once
	 * woken.
	 */
	public static final Set<Future<?>> redeploySocketThreads = ConcurrentHashMap.newKeySet();
	/**
	 * Each accepted connection's PythonSocket task mapped to its pool future, so stop() and
	 * redeploy() can reach every connection.
	 */
	public static final ConcurrentHashMap<Runnable, Future<?>> socketThreads = new ConcurrentHashMap<Runnable, Future<?>>();

	public static PythonConfig config ;
	public static ProtobufDynamic pdb = null;
	private static Thread listenerThread = null;
	private static Thread redeployCleanupThread = null;

	private ServerSocket serverSocket = null;

	/**
	 * Offset in the SMH segment of the byte submit() overwrites with the request type; set only in
	 * start()'s first-time setup.
	 */
	private int smhRespReqOffset;

	/**
	 * Two queues of equal capacity; getTrxQueue() flips between them after a redeploy.
	 */
	private static volatile BlockingQueue<ServerTransaction>[] trxQueueArray = new ArrayBlockingQueue[2];
	public static volatile BlockingQueue<ServerTransaction> trxQueue = null;
	public static volatile int currentQueueIndex;
	public static volatile int oldQueueIndex;
	public static volatile int newQueueIndex;
	/**
	 * Set by redeploy() and consumed by the next getTrxQueue() call, which performs the swap.
	 */
	public static AtomicBoolean swapQueue = new AtomicBoolean(false);
	/**
	 * Highest queue length seen by submit(), kept as a high-water mark.
	 */
	public static volatile int maxQueueSize = 0;

	private static ExecutorService threadPool;
	private static AtomicBoolean redeployFlag = new AtomicBoolean(false);

	private static volatile boolean startFlag = false;
	private static volatile boolean init = false;
	private static volatile boolean active = false;

	protected static AtomicInteger initCount = new AtomicInteger(0);
	protected static AtomicInteger redeployCount = new AtomicInteger(0);

	protected static volatile CountStatistic trxCount = new CountStatistic("Python Total Transactions");
	protected static volatile CountStatistic pythonTimeOutCount = new CountStatistic("Python Transaction Timeouts");
	protected static volatile CountStatistic socketTimeOutCount = new CountStatistic("Python Socket Timeouts");
	protected static volatile CountStatistic trxErrorCount = new CountStatistic("Python Engine Errors");
	protected static volatile CountStatistic queueErrorCount = new CountStatistic("Python Queue Errors");
	protected static volatile CountStatistic badDataCount = new CountStatistic("Python BadData Errors");
	protected static volatile CountStatistic queueTimeOutCount = new CountStatistic("Python Queue Timeouts");

	private long time;

	/**
	 * Starts true so the first requireMetadata() call returns true; stop() and redeploy() set it
	 * again.
	 */
	private static AtomicBoolean metadataFlag = new AtomicBoolean(true);

	protected static volatile MultiOrg[] metaData;
	protected static volatile ModelSegment[] modelSegments;

	public PythonController(){
		// Replaces the shared static config, so each new controller resets the settings all
		// instances use; PythonStartThread copies the config only once, on its first use.
		config = new PythonConfig();
	}

	public void start() {
		time = System.nanoTime();
		if (redeploying()) {
			logger.info("Redeployment currently active");
			return;
		}

		// One-time setup; later start() calls reuse the queues and thread pool made here.
		if (!init) {
			logger.info("Starting controller");
			// Default capacity is 25 transactions per queue.
			if (config.queueSize==0)
				config.setQueueSize(25);
			trxQueueArray[0] = new ArrayBlockingQueue<ServerTransaction>(config.queueSize);
			trxQueueArray[1] = new ArrayBlockingQueue<ServerTransaction>(config.queueSize);
			trxQueue = trxQueueArray[0];
			currentQueueIndex = 0;
			newQueueIndex = 0;
			if (config.threadPoolSize == 0)
				config.setThreadPoolSize(Runtime.getRuntime().availableProcessors());
			// A pool smaller than twice startCount is raised to twice startCount plus one; for
			// example startCount 4 on a 2-CPU host gives 2, which is raised to 9.
			if (config.threadPoolSize < config.startCount * 2)
				config.setThreadPoolSize(config.startCount * 2 + 1);
			threadPool = Executors.newFixedThreadPool(config.threadPoolSize);
			init = true;
			smhRespReqOffset = apie.smh_resp_req.offset;
			if (config.dynaProto)
				pdb = new ProtobufDynamic(config.msgAPIdir);
		}
		try {
			startPython();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		// Restarts are disabled first so the processes destroyed below are not relaunched, and
		// active is cleared so submit() stops enqueuing.
		PythonStartThread.stop();
		redeploying(false);
		setActive(false);
		logger.info("Stopping Python listener");
		// Closing the socket makes the blocked accept() throw, which ends the listener thread.
		if (this.serverSocket != null && !this.serverSocket.isClosed())
			try {
				this.serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		listenerThread = null;
		// terminate must be set before the notify so the woken RedeployCleanup thread returns
		// instead of running a cleanup pass.
		RedeployCleanup.stop();
		synchronized(lock) {
			lock.notify();
		}
		redeployCleanupThread = null;
		sleep(config.stopPythonWaitMillis);
		logger.info("Stopping Python connections("+socketThreads.size()+")");
		// Cancelling with interruption stops the connection tasks; the pauses around this loop
		// give them and the processes time to wind down.
		for (Runnable runnable : socketThreads.keySet()) {
			Future<?> future = socketThreads.get(runnable);
			future.cancel(true);
		}
		sleep(config.stopPythonWaitMillis);
		if (pythonProcesses.size()>0) {
			logger.debug("Stopping Python processes("+pythonProcesses.size()+")");
		}
		for (Process process : pythonProcesses) {
			process.destroy();
			pythonProcesses.remove(process);
		}
		initCount.set(0);
		try {
			// Each transaction still queued has a submit() caller waiting on it; taking and
			// notifying it wakes that caller instead of leaving it to the timeout.
			while(trxQueue.size()>0) {
				logger.debug("Python stop transaction queue count="+trxQueue.size());
				ServerTransaction txn = trxQueue.take();
				synchronized (txn) {
					txn.notify();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Makes the next requireMetadata() call return true.
		setMetadataFlag(true);
	}


	public void redeploy() {
		if (redeploying()) {
			logger.info("Python redeploy already active");
			return;
		}
		logger.info("Starting Python redeployment");
		// With no live processes there is nothing to replace, so this falls back to a normal
		// start.
		if (pythonProcesses.isEmpty()) {
			try {
				startPython();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		// The compare-and-set keeps two concurrent redeploys from both proceeding and also asks
		// getTrxQueue() to switch queues on its next call.
		if (swapQueue.compareAndSet(false, true)) {
			redeploying(true);
			setMetadataFlag(true);
			redeployPythonProcesses.clear();
			for (Process process : pythonProcesses) {
				redeployPythonProcesses.add(process);
			}
			redeployCount.set(redeployPythonProcesses.size());
			redeploySocketThreads.clear();
			for (Runnable runnable: socketThreads.keySet()) {
				Future<?> future = socketThreads.get(runnable);
				redeploySocketThreads.add(future);
			}
			logger.info("Redeploying Python engines..");
			// One new starter per old process, so the engine count stays the same; the old
			// processes keep running until their connections are cancelled.
			for (int i=0; i<redeployPythonProcesses.size(); i++) {
				Thread starter = new Thread(new PythonStartThread(i));
				starter.setName("Python Starter " + i);
				starter.start();
				startThreads.add(starter);
			}
		}
	}

	public void submit(ServerTransaction txn, PythonAction.Type type) {
		// Transactions are dropped without queuing while inactive or with no live process.
		if (active & getProcessCount()>0) {
			byte [] smh = txn.getSegment(SegmentType.SMH);
			// The request type is written into the SMH segment only while the transaction is
			// queued; the old byte is put back before returning.
			byte prev = smh[smhRespReqOffset];
			smh[smhRespReqOffset] = encodedRespReq[type.ordinal()];
			try {
				// Because the monitor is held from before the put, a notifier that synchronizes on
				// txn, as stop() does, cannot notify before wait() starts; wait() releases the
				// monitor.
				synchronized (txn) {
					if (trxQueue.remainingCapacity()>0) {
						txn.setElapsedPythonTime();
						trxQueue.put(txn);
						int c = trxQueue.size();
						if (c > maxQueueSize)
							maxQueueSize = c;
						// With pythonTimeoutMillis 0, wait() blocks until notified and both
						// timeout checks are skipped.
						txn.wait(config.pythonTimeoutMillis);
						// A timed-out transaction is pulled from the queue; remove() succeeding
						// means no engine had taken it, which is what queueTimeOutCount counts.
						if (config.pythonTimeoutMillis>0 && txn.elapsedPythonTime()>config.pythonTimeoutMillis) {
							try {
								if (trxQueue.remove(txn)) {
									statIncr(queueTimeOutCount);
									logger.debug("Transaction queue timeout "+"Count="+trxQueue.size());
								}
							}catch(NullPointerException ignore) {}
						}
						if (type == PythonAction.Type.SCORE) {
							statIncr(trxCount);
							// Uses >= where the check above uses >, so with a 200 ms timeout an
							// elapsed 200 counts as a Python timeout but is not pulled from the
							// queue.
							if (config.pythonTimeoutMillis>0 && txn.elapsedPythonTime()>=config.pythonTimeoutMillis)
								statIncr(pythonTimeOutCount);
						}
					} else {
						// A full queue rejects the transaction at once, without waiting.
						statIncr(queueErrorCount);
					}
					smh[smhRespReqOffset] = prev;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void shutdown() {
		logger.info("Python shutdown");
		stop();
		// stop() runs first so connection tasks are cancelled before the pool is shut down.
		threadPool.shutdownNow();
	}

	public void accept(Stat.Visitor v) {
		v.visit(trxCount);
		v.visit(pythonTimeOutCount);
		v.visit(socketTimeOutCount);
		v.visit(trxErrorCount);
		v.visit(queueErrorCount);
		v.visit(queueTimeOutCount);
		v.visit(badDataCount);
	}

	public String display() {
		return this.toString();
	}

	private void startPython() throws IOException {
		// Lets startPython() wait until the listener has bound its port or failed to.
		CountDownLatch latch = new CountDownLatch(1);
		starting(true);
		logger.info(config.toString());
		final Runnable listener = new Runnable() {
			@Override
			public void run() {
				try {
					// The port is bound on the listener thread, so the latch is released on both
					// the success and the failure path.
					serverSocket = new ServerSocket(config.serverPort);
					latch.countDown();
					logger.info("Listener is active and listening on port " + config.serverPort);
					try {
						while (true) {
							Socket pythonSocket = serverSocket.accept();
							// The task is given a reference to itself, the key it is stored under
							// in socketThreads.
							Runnable runnable = new PythonSocket(pythonSocket);
							((PythonSocket) runnable).setRunnable(runnable);
							Future<?> future = threadPool.submit(runnable);
							socketThreads.put(runnable, future);
						}
					} catch (IOException e) {
						logger.debug("Socket closed  ["+config.serverPort+"]");
					}
				} catch (IOException e) {
					logger.error("IOException creating socket");
					e.printStackTrace();
					latch.countDown();
				}
				logger.info("Listener terminated");
			}
		};
		// A listener left from an earlier start is reused, so the latch is released at once.
		if (listenerThread==null) {
			logger.info("Starting Python listener");
			listenerThread = new Thread(listener);
			listenerThread.setName("Python Listener");
			listenerThread.start();
		} else {
			latch.countDown();
		}
		// The one-second pause lets a listener that failed to bind run to its end, so the
		// isAlive() check below sees that.
		sleep(1000);
		try {
			latch.await();
			if (listenerThread.isAlive()) {
				// Clears any terminate flag left by a previous stop() before the cleanup thread
				// starts.
				RedeployCleanup.start();
				redeployCleanupThread = new Thread(new RedeployCleanup());
				redeployCleanupThread.setName("Redeploy Cleanup");
				redeployCleanupThread.start();
				logger.info("Starting Python scoring engines");
				PythonStartThread.start(); // reset
				// Only the shortfall is started; for example startCount 3 with 1 live process
				// starts 2 starters. startFlag is cleared here only when none are needed.
				int cnt = config.startCount-pythonProcesses.size();
				if (cnt == 0) {
					logger.info("Python scoring engines already started");
					starting(false);
				}
				for (int i=0; i<cnt; i++) {
					Thread starter = new Thread(new PythonStartThread(i));
					starter.setName("Python Starter " + i);
					starter.start();
					startThreads.add(starter);
				}
			} else {
				logger.info("Listener has terminated");
				starting(false);
			}
		} catch (InterruptedException e) {
			logger.error("Could not start Python processes");
			starting(false);
			e.printStackTrace();
		}
	}


	public static synchronized BlockingQueue<ServerTransaction> getTrxQueue() {
		// Only the first call after redeploy() swaps, since the compare-and-set clears the
		// request; index 0 becomes 1 and 1 becomes 0, and the old queue keeps what it held.
		if (swapQueue.compareAndSet(true, false)) {
			oldQueueIndex = currentQueueIndex;
			if (currentQueueIndex == 0)
				newQueueIndex = 1;
			else
				newQueueIndex = 0;
			// Cleared before it is published so the new engines start on an empty queue.
			trxQueueArray[newQueueIndex].clear();
			trxQueue = trxQueueArray[newQueueIndex];
			currentQueueIndex = newQueueIndex;
		}
		return trxQueue;
	}

	/**
	 * Long-lived thread that sleeps on lock and, at each wake-up, cancels the connection tasks
	 * saved by redeploy().
	 */
	private static class RedeployCleanup implements Runnable {

		public static final Logger logger = LogManager.getLogger(RedeployCleanup.class);
		private static Boolean terminate = false;

		@Override
		public void run() {
			try {
				synchronized (lock) {
					while(true) {
						lock.wait();
						if (terminate) {
							logger.debug("terminated");
							return;
						}
						logger.info("Python deployment engine initialization complete. Stopping old engines");
						// The lock stays held during this pause, so a notify from stop() or
						// redeployCleanup() waits until the pass ends.
						if (config.redeployPythonWaitMillis>0)
							sleep(config.redeployPythonWaitMillis);
						for(Iterator<Future<?>> fit = redeploySocketThreads.iterator(); fit.hasNext();) {
							Future<?> future = fit.next();
							logger.debug("Stopping Python socket thread ");
							future.cancel(true);
							redeploySocketThreads.remove(future);
						}
					}
				}
			} catch (InterruptedException e) {
				logger.debug("Python thread interrupt exception");
			}
		}

		public static void stop() {
			terminate = true;
		}

		public static void start() {
			terminate = false;
		}

	}



	/**
	 * Launches and watches one Python process, relaunching it after an exit while restarts are
	 * allowed.
	 */
	private static class PythonStartThread  implements Runnable {

		public static final Logger logger = LogManager.getLogger(PythonStartThread.class);

		long startTime;
		private static PythonConfig cfg;
		private static PythonProcessBuilder ppb;
		private OutHandler errThread = null;
		private OutHandler outThread = null;
		private int id;
		private int restarts = 0;
		/**
		 * Shared by every starter: one thread going past restartCount turns restarts off for all,
		 * until start() sets it back.
		 */
		private static Boolean restartable = true;

		static {
			// Runs once, on first use of the class, so it captures the config in place at that
			// time; PORT carries the listener's port to every launched process.
			cfg = config;
			ppb = cfg.processBuilder;
			Map<String, String> env = ppb.getEnv();
			env.put("PORT", Integer.toString(cfg.serverPort));
			env.put("OSE_MSG_ENCODING", Encoding.DEFAULT.charsetName);
		}

		PythonStartThread(int id){
			this.id = id;
		}

		@Override
		public void run() {
			try {
				do {
					// A starter running during a redeploy begins with a fresh restart count.
					if (redeploying())
						restarts = 0;
					long threadId = Thread.currentThread().getId();
					ProcessBuilder pb = ppb.getProcessBuilder(threadId, cfg);
					Process process = pb.start();
					pythonProcesses.add(process);
					logger.info("Started Python process");
					startTime = System.currentTimeMillis();

					errThread = new OutHandler(process.getErrorStream());
					errThread.setName("Python stderr  "+id);
					outThread = new OutHandler(process.getInputStream());
					outThread.setName("Python stdout  "+id);
					errThread.start();
					outThread.start();

					// Waits for the process to exit and for both output pumps to reach end of
					// stream before updating the sets.
					process.waitFor();
					errThread.join();
					outThread.join();

					logger.info("Python process terminated");
					pythonProcesses.remove(process);
					// During a redeploy an exit never relaunches; removing old processes until the
					// snapshot is empty ends the redeploy.
					if (redeploying()) {
						redeployPythonProcesses.remove(process);
						if (redeployPythonProcesses.size() == 0) {
							redeploying(false);
							logger.info("Python redeployment complete");
						}
						return;
					} else if (!starting() && restartable) {
						restarts++;
						// For example restartCount 2 allows two relaunches; the third exit turns
						// restarts off.
						if (restarts > cfg.restartCount) {
							restartable = false;
							logger.info("restart count exceeded - Python process will not restart");
						} else {
							logger.info("Python process will restart - restarts = "+restarts);
							sleep(1000);
						}
					}
				} while (!starting() && restartable);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				logger.debug("Python thread interrupt exception");
			}
			finally {
				startThreads.remove(Thread.currentThread());
			}
		}

		public static void stop() {
			restartable = false;
		}

		public static void start() {
			restartable = true;
		}


	}

	/**
	 * Copies a process stream to the log line by line until end of stream, so the process does not
	 * block on a full output pipe.
	 */
	private static class OutHandler extends Thread {

		public static final Logger logger = LogManager.getLogger(OutHandler.class);

		private InputStream is;
		OutHandler(InputStream is) {
			this.is = is;
		}

		public void run() {
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					logger.info("> " + line);
					// Interruption is noticed only after a line arrives, since readLine() blocks.
					if (Thread.interrupted()) {
						logger.debug("interrupted");
						break;
					}
				}
			} catch (IOException e) {
				logger.debug("received IOException");
				e.printStackTrace();
			} finally {
				try {
					if (is != null)
						is.close();
					if (isr != null)
						isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			logger.info("terminated");
		}

	}

	public PythonConfig getConfig() {
		return config;
	}

	public static boolean redeploying() {
		return redeployFlag.get();
	}

	public static void redeploying(boolean b) {
		redeployFlag.set(b);
	}

	public static void redeployCleanup() {
		if (redeployCleanupThread != null) {
			synchronized(lock) {
				lock.notify();
			}
		}
	}

	/**
	 * Returns true once per setMetadataFlag(true); the compare-and-set keeps two callers from both
	 * getting true.
	 */
	public static boolean requireMetadata() {
		if (metadataFlag.compareAndSet(true, false))
			return true;
		return false;
	}

	public static void setMetadataFlag(boolean b) {
		metadataFlag.set(b);
	}

	public static boolean starting() {
		return startFlag;
	}

	public static void starting(boolean b) {
		startFlag = b;
	}

	public static void setActive(boolean b) {
		active = b;
	}

	public int getProcessCount() {
		return pythonProcesses.size();
	}

	public long getTime() {
		return time;
	}

	public MultiOrg[] getMetadata() {
		return metaData;
	}

	public static void setMetadata(MultiOrg[] meta) {
		metaData = meta;
	}

	public static void setModelSegments(ModelSegment[] msegs) {
		modelSegments = msegs;
	}

	public static void updateMetadata(SAS sas) {
		// Does nothing until setModelSegments() has supplied segments.
		if(modelSegments != null) {
			// Each built model is attached to the multi-org whose key equals the model name.
			Model[] models = constructModels(ose.meh.database, apie.api, modelSegments);
			for(Model model : models) {
				MultiOrg multiOrg = sas.getSASMetadata().multiOrgByKey.get(model.name);
				multiOrg.pythonModel = model;
			}

			// Copy the python models from parent to child multi-orgs.
			MultiOrg[] multiOrgsHierarchy = sas.getSASMetadata().multiOrgByKey.values().toArray(new MultiOrg[sas.getSASMetadata().multiOrgByKey.values().size()]);
			for(int i=0;i<multiOrgsHierarchy.length;i++) {
				MultiOrg curMulti = multiOrgsHierarchy[i];
				// A multi-org that is not its own tenant takes from the parent whose key is its
				// own minus the last character.
				if(curMulti.id != curMulti.tenantMultiOrgId) {
					String parentKey = curMulti.key.substring(0,curMulti.key.length()-1);
					MultiOrg parent = sas.getSASMetadata().multiOrgByKey.get(parentKey);
					assert(parent != null);
					if(parent.pythonModel != null) {
						// The merged model has as many segment groups as the longer of the two;
						// for example child 2 and parent 3 gives 3, with group 2 taken from the
						// parent alone.
						int count = Math.max((curMulti.pythonModel != null && curMulti.pythonModel.segments != null) ? curMulti.pythonModel.segments.length : 0,
								parent.pythonModel != null && parent.pythonModel.segments != null ? parent.pythonModel.segments.length : 0);
						MEHSegment[][] segments = new MEHSegment[count][];

						// Where both have a group at an index, the child's segments come before
						// the parent's.
						for(int ii=0;ii<segments.length;ii++) {
							MEHSegment[] childSeg = (curMulti.pythonModel != null && curMulti.pythonModel.segments != null && ii < curMulti.pythonModel.segments.length) ? curMulti.pythonModel.segments[ii] : null;
							MEHSegment[] parentSeg = (parent.pythonModel.segments != null && ii < parent.pythonModel.segments.length) ? parent.pythonModel.segments[ii] : null;
							if(childSeg == null)
								segments[ii] = parentSeg;
							else if(parentSeg == null)
								segments[ii] = childSeg;
							else 
								segments[ii] = concatenate(childSeg, parentSeg);
						}
						curMulti.pythonModel = new Model(ose.meh.database, curMulti.key, segments);
					}
				}
			}

			// The published metadata holds every multi-org, including those without a model.
			metaData = multiOrgsHierarchy;
		}
	}

	public static Model [] constructModels(MEHDatabase db, MessageAPI api, ModelSegment[] msegs) {
		// get() is overridden to create an empty list for a name not yet seen, so the loop below
		// can add without checking; names compare case-insensitively, so differently cased names
		// share one model.
		TreeMap<String, ArrayList<ModelSegment>> map =
				new TreeMap<String, ArrayList<ModelSegment>>(String.CASE_INSENSITIVE_ORDER) {
					public ArrayList<ModelSegment> get(Object key) {
						String nodeName = (String) key;
						if (nodeName == null || nodeName.isEmpty())
							return null;
						ArrayList<ModelSegment> rv = super.get(nodeName);
						if (rv == null) {
							rv = new ArrayList<ModelSegment>();
							put(nodeName, rv);
						}
						return rv;
					}
				};
		for (ModelSegment mseg : msegs)
			if (mseg.modelName != null)
				map.get(mseg.modelName).add(mseg);
		// One model per distinct name, in the map's sorted order.
		int modelCnt = map.size();
		Model [] rv = new Model[modelCnt];
		int i = 0;
		for (Map.Entry<String, ArrayList<ModelSegment>> e : map.entrySet())
			rv[i++] = new Model(db, api, e.getKey(), e.getValue());
		return rv;
	}

	public static <T> T[] concatenate (T[] a, T[] b) {
		int aLen = a.length;
		int bLen = b.length;

		@SuppressWarnings("unchecked")
		T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);

		return c;
	}

	public static String formatInterval(long elapsedMillis) {
		TimeUnit millisTimeUnit = TimeUnit.MILLISECONDS;
		// Only intervals under one hour are expected; minutes are not wrapped at 60.
		assert(millisTimeUnit.toHours(elapsedMillis) == 0);
		long min = millisTimeUnit.toMinutes(elapsedMillis);
		long sec = millisTimeUnit.toSeconds(elapsedMillis);
		// For example 75250 ms gives 1 minute and 75 seconds, leaves 250 ms here, and the next
		// line trims the seconds to 15, printing 01:15.250.
		long ms = elapsedMillis - TimeUnit.SECONDS.toMillis(sec);
		sec = sec - TimeUnit.MINUTES.toSeconds(min);
		return String.format("%02d:%02d.%03d", min, sec, ms);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			logger.debug(e,e);
			// Restores the interrupt flag so loops in the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public static void statIncr(CountStatistic s) {
		s.increment();
	}

	public static void statReset(CountStatistic s) {
		s.reset();
	}

	public static OSE getOSE() {
		return ose;
	}

	@Override
	public String toString() {

		StringBuilder output = new StringBuilder();
		output.append("Status: ");
		// Checked in this order, so no live process shows Down even during a redeploy; Down is
		// padded to the width of the other labels.
		if (pythonProcesses.size()==0)
			output.append("Down    ");
		else if (redeploying())
			output.append("Redeploy");
		else if (!init)
			output.append("Starting");
		else
			output.append("Active");
		output.append("\n");
		output.append("Processes:  "+pythonProcesses.size()+"\n");
		output.append(" \n");
		output.append(fmtStat(trxCount.toString()));
		output.append(fmtStat(trxErrorCount.toString()));
		output.append(fmtStat(pythonTimeOutCount.toString()));
		output.append(fmtStat(socketTimeOutCount.toString()));
		output.append("Queued Transactions:     "+trxQueue.size()+"\n");
		output.append(fmtStat(queueErrorCount.toString()));
		output.append(fmtStat(queueTimeOutCount.toString()));
		output.append(fmtStat(badDataCount.toString()));

		return output.toString();
	}

	public String fmtStat(String s) {
		// Words 1 and 2 form the label and the last word is the value ("Python Total Transactions
		// 3" as Stat prints it); a count of 0 prints no value, so it shows as 0.
		String[]words = s.trim().split("\\s+");
		// The label is padded to 25 columns so the values line up.
		String outline = words[1]+" "+words[2]+":";
		outline = String.format("%-25s", outline);
		outline = outline+(words.length > 3 ? words[words.length-1] : "0")+"\n";
		return outline;
	}

}

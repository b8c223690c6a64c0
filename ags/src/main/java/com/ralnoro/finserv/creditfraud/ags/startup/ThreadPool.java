/*
 * Builds and holds, as one lazily created shared instance, the executors for message processing,
 * transaction writing, store-and-forward processing, commands and highlight criteria work.
 * getInstance creates the instance and runs init once, and init sizes most pools from properties
 * read through the property helper, using defaults when a property is blank. Every pool gets its
 * threads from the nested factory, starts all of them up front and runs rejected tasks in the
 * submitting thread. The writer and highlight pools may be left null, which the exists methods
 * report.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ThreadPool {
	/**
	 * Threads created by a new thread inherit its daemon flag and priority, so this factory resets
	 * both, which keeps pool threads alive to hold the JVM open.
	 */
	private static class AGSThreadFactory implements ThreadFactory {
		final ThreadGroup group;
		/**
		 * Shared by every factory instance, and it only advances when a factory is built with a
		 * null pool name.
		 */
		static final AtomicInteger poolNumber = new AtomicInteger(1);
		final AtomicInteger threadNumber = new AtomicInteger(1);
		final String namePrefix;

		AGSThreadFactory(String poolname) {
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread
					.currentThread().getThreadGroup();
			if (poolname == null)
				namePrefix = "pool-" + poolNumber.getAndIncrement() + "-t-";
			else
				namePrefix = poolname + "-t-";
		}

		public Thread newThread(Runnable r) {
			// Names run prefix plus a per-factory counter, e.g. CommandProcPool-t-1,
			// CommandProcPool-t-2; a stack size of zero leaves the JVM default.
			Thread t = new Thread(group, r, namePrefix
					+ threadNumber.getAndIncrement(), 0);
			if (t.isDaemon())
				t.setDaemon(false);
			if (t.getPriority() != Thread.NORM_PRIORITY)
				t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	}

	private static final Logger log = LogManager.getLogger(
			    ThreadPool.class, LogManager.LogComponent.CONTROLLER);
	private static ThreadPool instance;
	
	private ThreadPoolExecutor messageProcessorPool, safProcessorPool, messageWriterPool, commandProcessorPool;
	private ThreadPoolExecutor highlightCriteriaProcessorPool;
	
	/**
	 * Not synchronized, so two threads racing on the first call could each build a full set of
	 * pools.
	 */
	public static ThreadPool getInstance() {
		if (instance == null) {
			instance = new ThreadPool();
			instance.init();
		}
		return instance;
	}
	
	/**
	 * Clears only the reference; the executors already created are not shut down here, and the
	 * next getInstance builds a new set.
	 */
	public static void reset() {
		instance = null;
	}
	
	public ThreadPoolExecutor getMessageProcessorPool() { return messageProcessorPool;};
	public ThreadPoolExecutor getSafProcessorPool() {return safProcessorPool;};
	public ThreadPoolExecutor getCommandProcessorPool() {return commandProcessorPool;}
	public boolean existsMessageWriterPool() { return messageWriterPool != null;}
	public ThreadPoolExecutor getMessageWriterPool() {return messageWriterPool;};
	public boolean exitsHighlightCriteriaProcessorPool() {return highlightCriteriaProcessorPool != null;}
	public ThreadPoolExecutor getHighlightCriteriaProcessorPool() {return highlightCriteriaProcessorPool;};
	
	private void init() {
		initMessageProcessorPool();
		initCommandProcessorPool();
		initHighlightCriteriaProcessorPool();
		log.debug("Successfully initialized Alert Engine thread pools");
	}
	
	/***************************************************************************
	 * Create the highlight criteria processor pool only when a positive
	 * number of highlight processors is configured
	 **************************************************************************/
	private void initHighlightCriteriaProcessorPool() {
		PropertyHelper propHelper = ServiceFactory.getInstance().getPropertyHelper();
		String poolSizeStr = propHelper.getProperty("ags_number_of_highlight_processors");
		int poolSize = 0;
		if (!StringUtil.isEmptyIgnoreSpace(poolSizeStr)) {
			// A non-numeric value throws NumberFormatException here, and a negative one makes the
			// ThreadPoolExecutor constructor throw IllegalArgumentException, since only zero
			// returns early.
			poolSize = new Integer(poolSizeStr);
		}
		long keepAliveTime = 0;
		if (poolSize == 0)
			return;
		// With a SynchronousQueue nothing waits in a queue: once all poolSize threads are busy,
		// CallerRunsPolicy runs the task in the caller's own thread.
		BlockingQueue<Runnable> processorQueue = new SynchronousQueue<Runnable>();
		RejectedExecutionHandler processorHandler = new ThreadPoolExecutor.CallerRunsPolicy();

		if (log.isDebugEnabled())
			log.debug("Created Highlight Criteria processor thread pool of size " + poolSize);

		highlightCriteriaProcessorPool = new ThreadPoolExecutor(poolSize, poolSize, keepAliveTime,
				TimeUnit.MILLISECONDS, processorQueue, new AGSThreadFactory("HighlightProcessor"), 
				processorHandler);
		highlightCriteriaProcessorPool.prestartAllCoreThreads();

	}	
	/***************************************************************************
	 * Create a usc processor pool for processing incoming messages, a pool
	 * of message writers and a saf processor pool, using default values
	 * or configured values
	 **************************************************************************/
	private void initMessageProcessorPool() {
		PropertyHelper propHelper = ServiceFactory.getInstance().getPropertyHelper();

		String poolSizeStr = propHelper.getProperty("ags_number_of_processors");
		int poolSize = 2;
		if (!StringUtil.isEmptyIgnoreSpace(poolSizeStr)) {
			poolSize = new Integer(poolSizeStr);
		}
		long keepAliveTime = 0;
		String tranWritersStr = propHelper
				.getProperty("ags_number_of_tran_writers");
		// The writer default follows the configured processor count, so 4 processors give 20
		// writers, and with nothing configured the default of 2 gives 10.
		int tranWriters = (poolSize * 5);
		if (!StringUtil.isEmptyIgnoreSpace(tranWritersStr)) {
			tranWriters = new Integer(tranWritersStr);
		}
		// The queue is unbounded, so submissions wait here rather than being rejected while the
		// pool is running.
		BlockingQueue<Runnable> processorQueue = new LinkedBlockingQueue<Runnable>();
		SynchronousQueue<Runnable> writerQueue = new SynchronousQueue<Runnable>();
		RejectedExecutionHandler processorHandler = new ThreadPoolExecutor.CallerRunsPolicy();
		RejectedExecutionHandler writerHandler = new ThreadPoolExecutor.CallerRunsPolicy();

		if (log.isDebugEnabled())
			log.debug("Created usc processor thread pool of size " + poolSize);

		messageProcessorPool = new ThreadPoolExecutor(poolSize, poolSize, keepAliveTime,
				TimeUnit.MILLISECONDS, processorQueue, new AGSThreadFactory("USCMessageProcPool"), processorHandler);
		messageProcessorPool.prestartAllCoreThreads();
		if (log.isDebugEnabled())
			log.debug("Created usc message processor thread pool of size " + poolSize);

		// A value of zero or less skips the writer pool entirely, leaving messageWriterPool null
		// for existsMessageWriterPool to report.
		if (tranWriters > 0) {
			messageWriterPool = new ThreadPoolExecutor(tranWriters, tranWriters, keepAliveTime,
					TimeUnit.MILLISECONDS, writerQueue, new AGSThreadFactory("MessageWriterPool"), writerHandler);
			messageWriterPool.prestartAllCoreThreads();
			if (log.isDebugEnabled())
				log.debug("Created transaction writer thread pool of size "
					+ tranWriters);
		}
		BlockingQueue<Runnable> safProcessorQueue = new LinkedBlockingQueue<Runnable>();
		RejectedExecutionHandler safHandler = new ThreadPoolExecutor.CallerRunsPolicy();

		String safPoolSizeStr = propHelper.getProperty("ags_number_of_saf_processors");
		int safPoolSize = 2;
		if (!StringUtil.isEmptyIgnoreSpace(safPoolSizeStr)) {
			safPoolSize = new Integer(safPoolSizeStr);
		}		
		safProcessorPool = new ThreadPoolExecutor(safPoolSize, safPoolSize, keepAliveTime,
				TimeUnit.MILLISECONDS, safProcessorQueue, new AGSThreadFactory("SAFProcesssorPool"), safHandler );
		safProcessorPool.prestartAllCoreThreads();
		if (log.isDebugEnabled())
			log.debug("Created saf message processor thread pool of size " + safPoolSize);

	}

	private void initCommandProcessorPool() {
		long keepAliveTime = 0;
		BlockingQueue<Runnable> processorQueue = new LinkedBlockingQueue<Runnable>();
		RejectedExecutionHandler rejectHandler = new ThreadPoolExecutor.CallerRunsPolicy();


		// Because the queue is unbounded, tasks beyond the five core threads wait in the queue, so
		// the pool stays at five threads despite the larger maximum.
		commandProcessorPool = new ThreadPoolExecutor(5, Integer.MAX_VALUE, keepAliveTime,
				TimeUnit.MILLISECONDS, processorQueue, new AGSThreadFactory("CommandProcPool"), rejectHandler);
		commandProcessorPool.prestartAllCoreThreads();
		if (log.isDebugEnabled())
			log.debug("Created command processor thread pool of size 5");

	}

}

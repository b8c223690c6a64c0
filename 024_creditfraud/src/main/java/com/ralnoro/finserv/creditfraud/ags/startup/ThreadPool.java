/*
 * Holds one process-wide set of executors: message processors, optional transaction writers, SAF
 * processors and command processors. getInstance creates them on first call. Sizing reads
 * properties through ServiceFactory.getInstance, so that first call also starts the service
 * factory if it is not yet running. Every pool starts its core threads at once and uses
 * CallerRunsPolicy for rejected tasks.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ThreadPool {
	private static final Logger log = LogManager.getLogger(ThreadPool.class, LogManager.LogComponent.CONTROLLER);
	
	private static ThreadPool instance;

	private ThreadPoolExecutor messageProcessorPool;
	private ThreadPoolExecutor safProcessorPool;
	private ThreadPoolExecutor messageWriterPool;
	private ThreadPoolExecutor commandProcessorPool;

	public static ThreadPool getInstance() {
		if (instance == null) {
			instance = new ThreadPool();
			instance.init();
		}
		return instance;
	}
	
	
	/**
	 * Drops the reference only; executors already created are not shut down here.
	 */
	public static void reset()
	{
		instance = null;
	}
	
	public ThreadPoolExecutor getMessageProcessorPool() {
		return messageProcessorPool;
	}

	public ThreadPoolExecutor getSafProcessorPool() {
		return safProcessorPool;
	}

	public ThreadPoolExecutor getCommandProcessorPool() {
		return commandProcessorPool;
	}

	/**
	 * The writer pool stays null when ags_number_of_tran_writers is zero or negative, so callers
	 * check this first.
	 */
	public boolean existsMessageWriterPool() {
		return messageWriterPool != null;
	}

	public ThreadPoolExecutor getMessageWriterPool() {
		return messageWriterPool;
	}

	private void init() {
		initMessageProcessorPool();
		initCommandProcessorPool();
		log.debug("Successfully initialized Alert Engine thread pools");
	}

	private void initMessageProcessorPool() {
		// create the usc client thread pools
		PropertyHelper propHelper = ServiceFactory.getInstance().getPropertyHelper();
		String poolSizeStr = propHelper.getProperty("ags_number_of_processors"); 
		// A blank property gives 2 threads; a non-numeric value throws NumberFormatException from
		// the Integer constructor.
		int poolSize = !StringUtil.isEmptyIgnoreSpace(poolSizeStr) ? new Integer(poolSizeStr).intValue() : 2;  

		// With core size equal to maximum size, a zero keep-alive never removes threads.
		long keepAliveTime = 0;
		
		String tranWritersStr = propHelper.getProperty("ags_number_of_tran_writers"); 
		// The default is five writers per processor, so 2 processors give 10 writers; zero or less
		// disables the writer pool.
		int tranWriters = !StringUtil.isEmptyIgnoreSpace(tranWritersStr) ? new Integer(tranWritersStr).intValue() : poolSize * 5;

		// Unbounded queue: tasks wait here while all threads are busy, so the caller-runs handler
		// only sees tasks submitted after shutdown, which it discards.
		BlockingQueue processorQueue = new LinkedBlockingQueue();

		// A SynchronousQueue holds nothing, so each write goes to an idle writer thread; when all
		// writers are busy, the submitting thread runs it itself, which slows the producer.
		BlockingQueue writerQueue = new SynchronousQueue();
		RejectedExecutionHandler processorHandler = new ThreadPoolExecutor.CallerRunsPolicy();
		RejectedExecutionHandler writerHandler = new ThreadPoolExecutor.CallerRunsPolicy();

		if(log.isDebugEnabled())
			log.debug("Created usc processor thread pool of size "+poolSize);
		
		this.messageProcessorPool = new ThreadPoolExecutor(poolSize, poolSize, keepAliveTime,
				TimeUnit.MILLISECONDS, processorQueue, processorHandler);

		this.messageProcessorPool.prestartAllCoreThreads();
		
		if(log.isDebugEnabled())
			log.debug("Created usc message processor thread pool of size "+poolSize);

		if (tranWriters > 0) {
			this.messageWriterPool = new ThreadPoolExecutor(tranWriters, tranWriters, keepAliveTime,
					TimeUnit.MILLISECONDS, writerQueue, writerHandler);
			this.messageWriterPool.prestartAllCoreThreads();
			if(log.isDebugEnabled())
				log.debug("Created transaction writer thread pool of size "+tranWriters);
		}

		BlockingQueue safProcessorQueue = new LinkedBlockingQueue();
		RejectedExecutionHandler safHandler = new ThreadPoolExecutor.CallerRunsPolicy();
		String safPoolSizeStr = propHelper.getProperty("ags_number_of_saf_processors");
		int safPoolSize = !StringUtil.isEmptyIgnoreSpace(safPoolSizeStr) ? new Integer(
				safPoolSizeStr).intValue() : 2;
		this.safProcessorPool = new ThreadPoolExecutor(safPoolSize, safPoolSize, keepAliveTime,
				TimeUnit.MILLISECONDS, safProcessorQueue, safHandler);
		this.safProcessorPool.prestartAllCoreThreads();
		if(log.isDebugEnabled())
			log.debug("Created saf message processor thread pool of size "+safPoolSize);

	}

	private void initCommandProcessorPool() {
		// create the command processor thread pool
		long keepAliveTime = 0;
		BlockingQueue processorQueue = new LinkedBlockingQueue();
		RejectedExecutionHandler rejectHandler = new ThreadPoolExecutor.CallerRunsPolicy();

		// Because the queue is unbounded, tasks wait once five threads are busy, and the pool does
		// not grow toward its Integer.MAX_VALUE maximum.
		this.commandProcessorPool = new ThreadPoolExecutor(5, Integer.MAX_VALUE, keepAliveTime,
				TimeUnit.MILLISECONDS, processorQueue, rejectHandler);
		this.commandProcessorPool.prestartAllCoreThreads();
		
		if(log.isDebugEnabled())
			log.debug("Created command processor thread pool of size "+5);

	}
}

package com.ralnoro.finance.fraud.analysis.system;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingThread extends Thread {
	
	private final Logger logger = LogManager.getLogger(getClass());

	
	/**
	 * Initialize this thread with a specified thread group, runnable target and
	 * name. Will be represented via the Java Threading API as thread name and ID.
	 * 
	 * @param threadGrp
	 * @param runnable
	 * @param name
	 */
	public LoggingThread(ThreadGroup threadGrp, Runnable runnable, String name) {
		super(threadGrp, runnable, name);
	}

	@Override
	public void run() {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(this + " starting");
			}

			super.run();
		} catch (Throwable t) {
			logger.error(this + " caught uncaught Throwable", t);
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug(this + " finished");
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#toString()
	 */
	@Override
	public String toString() {
		// Shows name and id, e.g. "[pool  3] (id=42)"; run uses it as the prefix of each log
		// message.
		return "[" + getName() + "] (id=" + getId() + ")";
	}

}

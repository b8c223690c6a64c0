package com.ralnoro.finance.fraud.analysis.system;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
	private final AtomicInteger threadNum = new AtomicInteger();
	private final String name;

	/** True if threads from this factory should be daemon threads */
	protected final boolean daemon;

	/** The thread group to use for the threads */
	protected final ThreadGroup threadGroup;

	/**
	 * Constructor for NamedThreadFactory initializes a factory for creating new
	 * named threads right in the same thread group as the current thread.
	 * 
	 * @param name   the name to be assigned to the newly created threads
	 * @param daemon if true create daemon threads by default otherwise standard
	 *               threads
	 */
	public NamedThreadFactory(String name, boolean daemon) {
		this(name, daemon, Thread.currentThread().getThreadGroup());
	}

	/**
	 * Constructor for NamedThreadFactory initializes a factory for creating new
	 * named threads. The newly created threads will be moved to the specified
	 * thread group.
	 * 
	 * @param name   the name to be assigned to the newly created threads
	 * @param daemon if true create daemon threads by default otherwise standard
	 *               threads
	 */
	public NamedThreadFactory(String name, boolean daemon, ThreadGroup threadGroup) {
		this.name = name;
		this.daemon = daemon;
		this.threadGroup = threadGroup;
	}

	/**
	 * getNextThreadName generates the next thread name to be used within the scope
	 * of this factory.
	 */
	protected String getNextThreadName() {
		// Numbering starts at 0 for each factory. getAndIncrement keeps names unique when
		// newThread is called from several threads at once.
		int num = threadNum.getAndIncrement();
		// Padding makes single-digit numbers line up with two-digit ones, e.g. "pool  7" and "pool
		// 12". From 100 on, the widths differ again.
		String s = num < 10 ? "  " : " ";
		return name + s + num;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
	 */
	@Override
	public Thread newThread(Runnable r) {
		Thread t = new LoggingThread(threadGroup, r, getNextThreadName());
		// Daemon status is set from the factory setting rather than inherited from the creating
		// thread.
		t.setDaemon(daemon);
		return t;
	}
}

/*
 * Creates non-daemon pool threads named from a prefix and a running counter, with the requested
 * priority clamped into the valid range.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of an OSE pool "<prefix>-<n>" and gives them the pool's priority.
 */
public class OseThreadFactory implements ThreadFactory {

	private final String namePrefix;
	private final int priority;
	/**
	 * Shared by every thread this factory makes, so names run prefix-1, prefix-2 and so on.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public OseThreadFactory(String namePrefix, int priority) {
		this.namePrefix = namePrefix;
		this.priority = priority;
	}

	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
		t.setDaemon(false);
		// setPriority throws outside 1..10, so out-of-range values are clamped; 15 becomes 10.
		t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
		return t;
	}
}

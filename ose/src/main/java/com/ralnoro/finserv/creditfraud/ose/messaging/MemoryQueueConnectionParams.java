/*
 * Configuration for the memory-queue transport, layered on ConnectionParams. It adds a flag for
 * selecting the in-memory transport, an async flag that makes all callers share one queue, and a
 * per-queue capacity that defaults to 1. Only connectUsingMemoryQueue is registered under a
 * property name and parsed in use. isAsync and capacity are not read from properties here.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MemoryQueueConnectionParams extends ConnectionParams {

	public static final String PconnectUsingMemoryQueue = "connectUsingMemoryQueue";

	/**
	 * Also true for subclasses, and false for null.
	 */
	public static boolean isMem( ConnectionParams cp ) {
		return MemoryQueueConnectionParams.class.isInstance(cp);
	}

	public final AtomicBoolean connectUsingMemoryQueue = new AtomicBoolean(false);
	public final AtomicBoolean isAsync = new AtomicBoolean(false);
	/**
	 * Must stay at least 1, because each MemoryQueue passes it to ArrayBlockingQueue.
	 */
	public final AtomicInteger capacity = new AtomicInteger(1);

	/**
	 * copy constructor
	 */
	public MemoryQueueConnectionParams( MemoryQueueConnectionParams p ) {
		super(p);
		put(PconnectUsingMemoryQueue,connectUsingMemoryQueue);
	}

	public MemoryQueueConnectionParams(String t) {
		super(t);
		put(PconnectUsingMemoryQueue,connectUsingMemoryQueue);
	}

	@Override
	public String toStringSpecific() {
		return " ";
	}

	@Override
	public void use( Properties p ) {
		super.use(p);
		parseBoolean(p,PconnectUsingMemoryQueue,connectUsingMemoryQueue);
	}

}

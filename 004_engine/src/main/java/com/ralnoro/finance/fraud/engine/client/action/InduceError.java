/*
 * Deliberately brings down or exhausts the running JVM for testing, using one of four failure
 * kinds from Type. With a zero delay, every execute call triggers the failure on the calling
 * thread. Otherwise one daemon thread sleeps for the delay and then triggers it. That thread is
 * started by start when delayFromStart is set, or else by the first execute.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import sun.dc.path.PathConsumer;
import sun.dc.pr.PathDasher;
import sun.misc.Unsafe;

/**
 * Induces an error for testing.
 */
public class InduceError extends Action {
	
	private final static Logger logger = Logger.getLogger(InduceError.class);
	
	private long delayMillis = 1000L;
	private boolean delayFromStart;
	/**
	 * Volatile so that the unlocked null check in execute sees a thread published by another
	 * caller; the locked recheck keeps it to one thread.
	 */
	private volatile Thread thread;
	private Type type = Type.ACCESS_VIOLATION;

	public void setDelayMillis(long millis) {
		this.delayMillis = millis;
	}
	
	/**
	 * Default is false.
	 * If set to true, the delay will occur after startup.
	 */
	public void setDelayFromStart(boolean b) {
		this.delayFromStart = b;
	}
	
	/**
	 * Defaults to Type.ACCESS_VIOLATION
	 */
	public void setType(Type type) {
		this.type = type;
	}
	
	public void start(StartContext ctx) throws Exception {
		// Setting thread here stops execute from starting a second one.
		if (delayMillis > 0 && delayFromStart) thread = startThread();
	}

	private Thread startThread() {
		Thread rv = new Thread() {
			@Override
			public void run() {
				type.sleepThenRun(delayMillis);
			}
		};
		// A daemon thread does not keep the JVM alive while it sleeps.
		rv.setDaemon(true);
		rv.setName(InduceError.class.getSimpleName() + " " + type);
		rv.start();
		return rv;
	}
	
	@Override
	public void execute(Transaction txn) {
		if (delayMillis == 0L) {
			type.sleepThenRun(0);
		} else if (thread == null) {
			synchronized (this) {
				if (thread == null) thread = startThread();
			}
		}
	}

	public enum Type {
		
		SEGFAULT {
			@Override
			public void run() throws Exception {
				Field f = Unsafe.class.getDeclaredField("theUnsafe");
				f.setAccessible(true);
				Unsafe unsafe = (Unsafe) f.get(null);
				// Writes to address zero.
				unsafe.putAddress(0, 0);
				Object o = new Object();
				assert (o != null);
			}
		},
		
		ACCESS_VIOLATION {
			@Override
			public void run() throws Exception {
				Constructor c = PathDasher.class.getConstructor(PathConsumer.class);
				@SuppressWarnings("unused")
				PathDasher dasher = (PathDasher) c.newInstance(new Object[]{null});
			}
		},
		
		THROW_OUT_OF_MEMORY {

			@Override
			public void run() throws Exception {
				throw new OutOfMemoryError();
			}			
		},
		
		ALLOC_OUT_OF_MEMORY {
			@Override
			public void run() throws Exception {
				ArrayList<long[]> list = new ArrayList<long[]>(1000000);
				try {
					for (;;) {
						// Allocates huge arrays until allocation fails. The list still holds them,
						// so the smaller allocations below keep memory exhausted.
						list.add(new long[1000000000]);
					}
				} catch (Throwable e) {}
				for (;;) list.add(new long[1000000]);
			}
		};
		
		public abstract void run() throws Exception;
		
		public void sleepThenRun(long delayMillis) {
			try {
				// A negative delay makes sleep throw IllegalArgumentException, which is logged,
				// and no failure runs.
				Thread.sleep(delayMillis);
				run();
			} catch (Exception e) {
				// Errors such as OutOfMemoryError are not Exceptions, so they escape this catch.
				logger.error(e, e);
			}
		}

	}

}

/*
 * Server-side connection thread for the in-memory transport. Its constructor makes sure one
 * MemoryQueueConnectionManager is shared through the server context: the first thread creates and
 * registers it, and later threads reuse the registered one. connect reads the manager back from
 * the context rather than from the field. It asks that manager to accept a queue and returns null
 * if no manager is registered.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class MemoryQueueServerThread extends ConnectionServerThread {

	private static final Logger log = Logger.getLogger(MemoryQueueServerThread.class);

	public final MemoryQueueConnectionManager memQueues;

	public MemoryQueueServerThread( MemoryQueueConnectionParams p,
			final ConnectionServerContext c, final ExecutorService t,
			final ExecutorService w, final int max,
			final AtomicLong workMaxApiMs, final AtomicLong workMaxMs ) {
		super(p,c,t,w,max,workMaxApiMs,workMaxMs);

		// singleton already established?
		MemoryQueueConnectionManager mqcm = _ctx.memQueueConnections.get();
		// Any later server thread that finds a manager already registered keeps it, even if that
		// thread was built with different params.
		if( mqcm == null ) {
			MemoryQueueConnectionManager mmm =
					new MemoryQueueConnectionManager(c,p);
			memQueues = mmm;
			_ctx.useMemoryQueueConnectionManager(mmm);
		} else {
			memQueues = mqcm;
			log.info("using existing memory queue message service"+memQueues.toString());
		}
	}

	@Override
	public OseMessageService connect()
			throws SocketTimeoutException, IOException {
		_ctx.traceSockListening(log);
		MemoryQueueConnectionManager mmm = _ctx.memQueueConnections.get();
		if( mmm != null ) {
			// In async mode, repeated accepts return the same shared queue. Otherwise each call
			// creates a new one.
			MemoryQueue s = mmm.accept();
			return s;
		}
		return null;
	}

	@Override
	public Logger getLog() {
		return log;
	}

	@Override
	public synchronized void shutdown() {

		super.shutdown();
	}

}

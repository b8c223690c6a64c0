/*
 * Client-side connection thread for the in-memory transport. Instead of opening a socket, connect
 * asks the connection manager held in the shared server context for a queue that the server side
 * has accepted. It returns null when no manager is registered or none has a queue to give. The
 * rest of the thread's lifecycle is inherited from ConnectionServerThread.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class MemoryQueueClientThread extends ConnectionServerThread {

	private static final Logger log = Logger.getLogger(MemoryQueueClientThread.class);

	public MemoryQueueClientThread(
			 MemoryQueueConnectionParams p,
			 ConnectionServerContext c,
			final ExecutorService t, final ExecutorService w, final int max,
			 final AtomicLong workMaxApiMs, final AtomicLong workMaxMs ) {
		super(p,c,t,w,max,workMaxApiMs,workMaxMs);
	}

	@Override
	public OseMessageService connect()
			throws SocketTimeoutException, IOException {
		_ctx.traceSockListening(log);
		MemoryQueueConnectionManager mqcm = _ctx.memQueueConnections.get();
		if( mqcm != null ) {
			// Gives either the shared async queue or the first accepted queue not yet claimed, and
			// may be null.
			MemoryQueue s = mqcm.connect();
			return s;
		}
		return null;
	}

	@Override
	public Logger getLog() {
		return log;
	}

	/**
	 * The cast matches the only params type this class's constructor accepts.
	 */
	public MemoryQueueConnectionParams getMemoryParams() {
		return (MemoryQueueConnectionParams) _params;
	}

	@Override
	public synchronized void shutdown() {

		super.shutdown();
	}

}

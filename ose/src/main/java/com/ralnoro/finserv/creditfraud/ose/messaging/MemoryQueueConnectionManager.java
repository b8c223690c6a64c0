/*
 * Pairs the server and client ends of in-memory queues. accept hands a queue to the server side
 * and connect hands one to a client. In async mode every caller shares the first queue in the
 * list. Otherwise each accept adds a new queue and each connect claims the first queue whose
 * openCount is still zero. Queues are only added to the list here, never removed, and accept and
 * connect both hold the manager's monitor while using it.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class MemoryQueueConnectionManager {

	private static final Logger log = Logger.getLogger(MemoryQueueConnectionManager.class);

	private final ConnectionServerContext _csc;
	private final List<MemoryQueue> _queues = new ArrayList<>();
	private final MemoryQueueConnectionParams params;

	public MemoryQueueConnectionManager( ConnectionServerContext csc , MemoryQueueConnectionParams mp) {
		_csc = csc;
		params = mp;
	}

	/**
	 * In async mode, the first accept creates a queue named from the context name, "MA" and the
	 * next accept count. Later accepts return that same queue and only bump the count. In
	 * non-async mode every accept creates and appends a new queue.
	 */
	public synchronized MemoryQueue accept() throws IOException {
		MemoryQueue m = null;
		ConnectionContext.traceMsgOpenClose(log,"   memq accp "+toString());
		if( params.isAsync.get() && _queues.size() > 0 ) {
			m = _queues.get(0);
			if( m != null )
				_csc.memQAcceptCount.incrementAndGet();
		}
		if( m == null ) {
			ConnectionContext.traceMsgOpenClose(log,"memq accp st "+toString());
			m =
					new MemoryQueue(
							_csc.getName()+"MA"+_csc.memQAcceptCount.incrementAndGet(),
							_csc, params.capacity.get());
			m.init(params);
			_queues.add(m);
		}
		m.accept();
		ConnectionContext.traceMsgOpenClose(log,"memq accp fi "+toString());
		return m;
	}

	public synchronized MemoryQueue connect() {
		ConnectionContext.traceMsgOpenClose(log,"   memq conn "+toString());
		if( params.isAsync.get() ) {
			// no queue accepted yet: nothing to connect to
			MemoryQueue m = _queues.isEmpty() ? null : _queues.get(0);
			if( m != null ) {
				m.connect();
				_csc.memQOpenCount.incrementAndGet();
			}
			return m;
		}
		ConnectionContext.traceMsgOpenClose(log,"memq conn st "+toString());
		// Example: after two non-async accepts and one connect, the first queue has openCount 1.
		// The next connect therefore returns the second queue, and a third returns null.
		MemoryQueue m = null;
		// Otherwise the first accepted queue no client has connected to yet is connected and
		// returned (accept already marks a queue open), and null comes back if there is none.
		Iterator<MemoryQueue> iterator = _queues.iterator();
		while (iterator.hasNext()) {
			m = iterator.next();
			if( m != null && m.openCount.get() == 0 ) {
				m.connect();
				_csc.memQOpenCount.incrementAndGet();
				return m;
			}
		}
		ConnectionContext.traceMsgOpenClose(log,"memq conn fi "+toString());
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("mqcm ");

		StringBuilder openlist = new StringBuilder ();
		int qcount = 1;
		if( _queues != null )
			for( MemoryQueue q : _queues ) {
				sb.append(" [");
				sb.append(qcount++);
				sb.append(" ");
				sb.append(q.toString());
				sb.append("] ");
				if( q.isOpen() )
					openlist.append("o");
				else
					openlist.append("-");
			}
		sb.append(":");
		sb.append(openlist.toString());
		sb.append(":");
		return sb.toString();
	}

}

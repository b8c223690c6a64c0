/*
 * Provides an in-process message service built on two bounded blocking queues: requests travel
 * through pRequest and replies through pResponse. One side calls sendRequest or offerRequest and
 * then receiveReply, while the other calls receiveRequest and then sendReply. The open flag is set
 * by accept or connect and cleared by close. Sends throw code 5516 when the queue is not open, but
 * receives only log a warning and still block. The trace checks in the send and receive methods
 * read the params that init stores. init also builds a linked pair of piped data streams, which
 * getInputStream and getOutputStream return.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class MemoryQueue extends OseMessageServiceBase {
	private static final Logger log = Logger.getLogger(MemoryQueue.class);

	private DataInputStream dis;
	private DataOutputStream dos;

	/**
	 * Builds, initializes and opens a queue in one step. The capacity from the params bounds each
	 * of the two queues; for example, capacity 1 allows one pending request and one pending reply.
	 * A capacity of zero or less makes the ArrayBlockingQueue constructor throw
	 * IllegalArgumentException.
	 */
	public static MemoryQueue connect(  String ident, OseErrorContextInterface c,
			MemoryQueueConnectionParams p ) throws IOException {

		ConnectionContext.traceMsgOpenClose(log,"   sock conn "+p.toString());
		MemoryQueue m = new MemoryQueue(ident, c,p.capacity.get());
		m.init(p);
		m.connect();
		return m;
	}

	/**
	 * Set by init. Every trace check in the send and receive methods dereferences it, so those
	 * methods need init to have run first.
	 */
	private MemoryQueueConnectionParams connParams = null;
	/**
	 * Atomic because receiving threads read it without holding the monitor that accept, close and
	 * _send take.
	 */
	private final AtomicBoolean isOpen = new AtomicBoolean(false);

	private final ArrayBlockingQueue<OseMessage> pRequest;
	private final ArrayBlockingQueue<OseMessage> pResponse;
	private final AtomicLong msgRecv = new AtomicLong(0);
	private final AtomicLong msgSent = new AtomicLong(0);
	/**
	 * Public so the connection manager can read openCount: a value of zero marks a queue that no
	 * client has connected to yet.
	 */
	public final AtomicLong openCount = new AtomicLong(0);
	public final AtomicLong closCount = new AtomicLong(0);
	public final AtomicLong acceCount = new AtomicLong(0);
	final int initcapacity;
	final String ident;

	/**
	 * Both queues get the same fixed capacity, which cannot change afterwards.
	 */
	MemoryQueue(  String ident, OseErrorContextInterface e,
			int capacity ) {
		super(e);
		this.ident = ident;
		this.initcapacity = capacity;
		pRequest = new ArrayBlockingQueue<>(capacity);
		pResponse = new ArrayBlockingQueue<>(capacity);
	}

	/**
	 * Takes the next message from q and blocks until one arrives, whether or not the queue is
	 * open. On interrupt, the exception is traced and null is returned without incrementing the
	 * received count.
	 */
	private OseMessage _recv( ArrayBlockingQueue<OseMessage> q, String info )
			throws OseCodedException {
		if( !isOpen.get() ) {
			throttleWarn(log,"5515", "0000");
		}
		OseMessage m = null;
		try {
			do {
				//--- next line is blocking, potential issue on close ---//
				m = q.take();
			} while( m == null );
			msgRecv.incrementAndGet();
			return m;
		} catch( InterruptedException e ) {
			traceInterruptedException(log,e);
			return m;
		}
	}

	/**
	 * Uses a non-blocking offer, so a full queue returns false instead of waiting. For example,
	 * with capacity 1, a second request sent before the first is taken is refused. Synchronized so
	 * close cannot run between the open check and the offer.
	 */
	private synchronized boolean _send(
			ArrayBlockingQueue<OseMessage> q, OseMessage msg, String info )
					throws OseCodedException {
		if( !isOpen.get() ) {
			throw new OseCodedException("5516");
		}
		boolean offered = q.offer(msg);
		if( offered )
			msgSent.incrementAndGet();
		return offered;
	}

	/**
	 * Server-side open. Unlike connect, it does not touch openCount, so an accepted queue still
	 * counts as unclaimed by clients.
	 */
	public synchronized boolean accept() {
		acceCount.incrementAndGet();
		isOpen.set(true);
		return true;
	}

	/**
	 * Client-side open. Raising openCount above zero makes the manager's non-async connect skip
	 * this queue afterwards.
	 */
	public void connect() {
		isOpen.set(true);
		openCount.incrementAndGet();
	}

	@Override
	public synchronized void close() {
		isOpen.set(false);
		closCount.incrementAndGet();
		if( dis != null ) {
			try {
				dis.close();
			} catch (IOException e) {
				ConnectionContext.traceMsgOpenClose(log,"memq",e);
			}
			dis = null;
		}
		if( dos != null ) {
			try {
				dos.close();
			} catch (IOException e) {
				ConnectionContext.traceMsgOpenClose(log,"memq",e);
			}
			dos = null;
		}
	}

	@Override
	public DataInputStream getInputStream()  {
		ConnectionContext.traceMsgOpenClose(log,"getting InputStream "+toString());
		return dis;
	}

	@Override
	public DataOutputStream getOutputStream()  {
		ConnectionContext.traceMsgOpenClose(log,"getting OutputStream "+toString());
		return dos;
	}

	/**
	 * Connects the output pipe to the input pipe, so bytes written to getOutputStream can be read
	 * from getInputStream inside the same process.
	 */
	public synchronized void init( MemoryQueueConnectionParams mp ) throws IOException {
		connParams = mp;
		final String info = "    msg init ";
		ConnectionContext.traceMsgOpenClose(log,info+toString());
		PipedOutputStream source = null;
		PipedInputStream sink = null;
		source = new PipedOutputStream();
		sink = new PipedInputStream(source);

		if( sink != null ) {
			dos = new DataOutputStream(source);
			dis = new DataInputStream (sink);
		}
		ConnectionContext.traceMsgOpenClose(log,"OK, "+info+toString());

	}

	public boolean isOpen() {
		return isOpen.get();
	}

	@Override
	public boolean isMemQ() {
		return true;
	}

	@Override
	public boolean isSocket() {
		return false;
	}

	/**
	 * Like sendRequest, but returns whether the request was queued and logs accept or refuse.
	 * Tracing is on when log4j trace is enabled or the params ask for request tracing.
	 */
	public boolean offerRequest( OseMessage request ) throws OseCodedException {
		boolean traceIt = log.isTraceEnabled() || connParams.traceRequest.get();
		if( traceIt )
			log.info("       offer "+OseMessage.toString(request,connParams.traceRequestBytes.get()));
		boolean sent = _send(pRequest, request, "       offer ");
		if( traceIt ) {
			if( sent )
				log.info("offer accept "+OseMessage.toString(request,connParams.traceRequestBytes.get()));
			else
				log.info("offer refuse "+OseMessage.toString(request,connParams.traceRequestBytes.get()));
		}
		return sent;
	}

	@Override
	public OseMessage receiveReply( OseMessage request )
			throws IOException, ServiceException, MQException,
			OseCodedException {
		// Returns whichever reply is next in the queue. The request argument is used only for
		// tracing, so replies pair with requests by arrival order alone.
		OseMessage m = _recv(pResponse,"   recv resp ");
		if( log.isTraceEnabled() || connParams.traceResponse.get()   ) {
			log.info("   recv resp "+OseMessage.toString(m,connParams.traceResponseBytes.get()));
			log.info("     for req "+OseMessage.toString(request,connParams.traceRequestBytes.get()));
		}
		return m;
	}

	@Override
	public OseMessage receiveRequest() throws IOException, ServiceException, MQException,
	OseCodedException  {
		String info = "    recv req ";
		// May return null if the waiting thread is interrupted.
		OseMessage m = _recv(pRequest,info);
		if( log.isTraceEnabled() || connParams.traceRequest.get()   ) {
			log.info("    recv req "+OseMessage.toString(m,connParams.traceRequestBytes.get()));
		}
		return m;
	}

	@Override
	public OseMessage  sendMessage( OseMessage m )
			throws IOException, ServiceException, MQException, OseCodedException {

		if( log.isTraceEnabled() || connParams.traceRequest.get()   ) {
			log.info("    send msg "+OseMessage.toString(m,connParams.traceRequestBytes.get()));
		}
		// The offer result is ignored, so m is returned whether or not it was queued.
		_send(pRequest, m, "    send msg ");
		return m;
	}

	@Override
	public OseMessage  sendReply( OseMessage request, OseMessage reply )
			throws IOException, ServiceException, MQException, OseCodedException  {
		// Rejects a null reply with code 5502 before tracing, since the blocking queue cannot hold
		// null.
		if( reply == null )
			throw new OseCodedException("5502");
		if( log.isTraceEnabled() || connParams.traceResponse.get() ) {
			log.info("   send resp "+OseMessage.toString(reply, connParams.traceResponseBytes.get()));
			log.info("      to req "+OseMessage.toString(request, connParams.traceRequestBytes.get()));
		}
		// As in sendMessage, a full reply queue leaves the reply unqueued while it is still
		// returned.
		_send(pResponse,reply,"   send resp ");
		return reply;
	}

	@Override
	public OseMessage  sendRequest( OseMessage request )
			throws IOException, ServiceException, MQException, OseCodedException  {
		if( request == null )
			throw new OseCodedException("5501");
		// Logging comes after the send here, so a closed queue throws before anything is traced.
		_send(pRequest,request,"    send req ");
		if( log.isTraceEnabled() || connParams.traceRequest.get() ) {
			log.info("    send req "+OseMessage.toString(request, connParams.traceRequestBytes.get()));
		}
		return request;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(MemoryQueue.class.getSimpleName());
		sb.append(" ");
		sb.append(ident);
		sb.append(" ");
		if( !isOpen.get() )
			sb.append("NOT");
		sb.append("OPEN ");
		sb.append(toStringNameVal("capacity",initcapacity));
		sb.append(toStringNameVal("#accept",acceCount.get()));
		sb.append(toStringNameVal("#open",openCount.get()));
		sb.append(toStringNameVal("#clos",closCount.get()));
		sb.append(toStringNameVal("#sent",msgSent.get()));
		sb.append(toStringNameVal("#recv",msgRecv.get()));
		sb.append(toStringNameVal("req",pRequest.size()));
		sb.append(toStringNameVal("resp",pResponse.size()));
		return sb.toString();
	}


}

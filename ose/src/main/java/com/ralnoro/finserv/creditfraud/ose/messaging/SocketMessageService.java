/*
 * Carries OseMessage objects over one TCP connection by wrapping the socket in buffered data
 * streams. The static factories build the socket: create makes a bound listening ServerSocket from
 * SocketParams, accept waits on it and wraps the client that connects, and connect opens a client
 * socket to the configured host and port. Each factory then calls init, which applies the
 * loopback-only rule and stores the socket and its streams in atomic references. The send and
 * receive methods read those references on every call. close clears the references, so later sends
 * and receives do nothing.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class SocketMessageService extends OseMessageServiceBase {

	// ********* STATIC *********************************************************************************
	private static final Logger log = Logger.getLogger(SocketMessageService.class);

	/**
	 * A null socket yields "ServerSocketnull". An option whose read throws is logged as a warning
	 * and left out, so building the string never fails on socket errors.
	 */
	public static String toString(ServerSocket s) {
		StringBuilder sb = new StringBuilder();
		sb.append("ServerSocket");
		if (s == null) {
			sb.append("null");
			return sb.toString();
		}
		sb.append(" getLocalPort=" + s.getLocalPort());
		try {
			sb.append(" getSoTimeout=" + s.getSoTimeout());
		} catch (IOException e) {
			log.warn(e);
		}
		try {
			sb.append(" getReceiveBufferSize=" + s.getReceiveBufferSize());
		} catch (SocketException e) {
			log.warn(e);
		}
		sb.append(" getLocalSocketAddress=" + s.getLocalSocketAddress());
		return sb.toString();
	}

	/**
	 * Has no null check, so cs must not be null. Each option read is guarded on its own, so a
	 * failing option is only logged and the others still appear.
	 */
	public static String toString(Socket cs) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("Socket getSoTimeout=" + cs.getSoTimeout());
		} catch (SocketException e) {
			log.warn(e);
		}
		try {
			sb.append(" getTcpNoDelay=" + cs.getTcpNoDelay());
		} catch (SocketException e) {
			log.warn(e);
		}
		try {
			sb.append(" getReceiveBufferSize=" + cs.getReceiveBufferSize());
		} catch (SocketException e) {
			log.warn(e);
		}
		try {
			sb.append(" getSendBufferSize=" + cs.getSendBufferSize());
		} catch (SocketException e) {
			log.warn(e);
		}
		sb.append(" getPort=" + cs.getPort());
		sb.append(" getLocalPort=" + cs.getLocalPort());
		sb.append(" getLocalAddress=" + cs.getLocalAddress());
		sb.append(" getInetAddress=" + cs.getInetAddress());
		sb.append(" getLocalSocketAddress=" + cs.getLocalSocketAddress());
		sb.append(" getRemoteSocketAddress=" + cs.getRemoteSocketAddress());
		return sb.toString();
	}

	/**
	 * The receive buffer and timeout are set before bind, because a receive buffer above 64 KiB
	 * only takes effect if it is set before the socket is bound. A buffer size or accept timeout
	 * of 0 or less leaves the platform default; with no timeout, accept waits without limit.
	 */
	public static ServerSocket create(SocketParams p) throws SocketException, IOException {
		ConnectionContext.traceMsgOpenClose(log, "using params " + p.toString());
		ServerSocket s = new ServerSocket();
		ConnectionContext.traceMsgOpenClose(log, "sockcreatspc " + toString(s));
		int bufsiz = p.BUFSIZE_FOR_TCP.get();
		if (bufsiz > 0) {
			ConnectionContext.traceMsgOpenClose(log, "set recvbsiz " + p.BUFSIZE_FOR_TCP);
			s.setReceiveBufferSize(bufsiz);
		}
		if (p.socketAcceptTimeOutMs.get() > 0) {
			ConnectionContext.traceMsgOpenClose(log, "set acceptto " + p.socketAcceptTimeOutMs);
			s.setSoTimeout(p.socketAcceptTimeOutMs.get());
		}
		ConnectionContext.traceMsgOpenClose(log, "sock binding " + p.serverPort);
		// Port 0 binds through bind(null), which picks a free ephemeral port on any local address.
		// Any other value binds to the wildcard address on that port.
		if (p.serverPort.get() == 0)
			s.bind(null);
		else
			s.bind(new InetSocketAddress(p.serverPort.get()));
		ConnectionContext.traceMsgOpenClose(log, "sock created " + toString(s));
		return s;
	}

	/**
	 * Blocks in s.accept() until a client connects, or throws SocketTimeoutException once a
	 * positive accept timeout runs out. Unlike create, which skips buffer sizes of 0 or less, this
	 * method applies any non-zero size to both directions. TCP_NODELAY is turned on so small
	 * messages are sent without delay.
	 */
	public static SocketMessageService accept(OseErrorContextInterface c, ServerSocket s, SocketParams p)
			throws SocketTimeoutException, IOException {
		Socket cs = null;
		cs = s.accept();
		ConnectionContext.traceMsgOpenClose(log, "sock accp st " + toString(cs));
		SocketMessageService sms = new SocketMessageService(c, p);
		sms.init(cs);
		int bufsiz = p.BUFSIZE_FOR_TCP.get();
		if (bufsiz != 0) {
			cs.setReceiveBufferSize(bufsiz);
			cs.setSendBufferSize(bufsiz);
		}
		// Bounds each blocking read on the connection; when it runs out, the read throws
		// SocketTimeoutException.
		cs.setSoTimeout(p.receiveTimeOutMs);
		cs.setTcpNoDelay(true);
		sms.setClientSocket(cs);
		ConnectionContext.traceMsgOpenClose(log, "sock accp fi " + toString(s));
		return sms;
	}

	/**
	 * The Socket constructor resolves the host and connects at once, so this call blocks until
	 * connected and throws IOException if that fails. Unlike accept, it sets no buffer sizes and
	 * no TCP_NODELAY, only the read timeout.
	 */
	public static SocketMessageService connect(OseErrorContextInterface c, SocketParams p) throws IOException {
		ConnectionContext.traceMsgOpenClose(log, "   sock conn " + p.toString());
		Socket s = new Socket(p.serverHostName, p.serverPort.get());
		ConnectionContext.traceMsgOpenClose(log, "sock conn st " + toString(s));
		SocketMessageService m = new SocketMessageService(c, p);
		m.init(s);
		s.setSoTimeout(p.receiveTimeOutMs);
		ConnectionContext.traceMsgOpenClose(log, "sock conn fi " + toString(s));
		return m;
	}

	/**
	 * @return TRUE if THE OTHER SIDE of the socket is considered to be a loopback
	 *         address
	 */
	public final static boolean isLoopBackAddress(Socket s) {
		if (s == null)
			return false;
		SocketAddress addr = s.getRemoteSocketAddress();
		if (addr == null)
			return false;
		// Only an InetSocketAddress with a resolved InetAddress can count as loopback. An
		// unconnected socket (null remote address), any other SocketAddress type or an unresolved
		// address gives false.
		if (InetSocketAddress.class.isInstance(addr)) {
			InetSocketAddress iaddr = (InetSocketAddress) addr;
			InetAddress inaddr = iaddr.getAddress();
			if (inaddr == null)
				return false;
			return inaddr.isLoopbackAddress();
		}
		return false;
	}

	// ********* NON-STATIC *****************************************************************************

	private final AtomicReference<DataInputStream> _in = new AtomicReference<DataInputStream>(null);
	private final AtomicReference<DataOutputStream> _out = new AtomicReference<DataOutputStream>(null);
	/**
	 * Holds the connected socket. init sets it, and close takes and clears it once.
	 */
	private final AtomicReference<Socket> _cl = new AtomicReference<Socket>(null);
	/**
	 * Shared parameters, read again on every send and receive, so changes to their atomic trace
	 * flags apply from the next message.
	 */
	private final SocketParams connParams;

	public SocketMessageService(OseErrorContextInterface c, SocketParams p) {
		super(c);
		connParams = p;
	}

	@Override
	public void close() {
		// getAndSet(null) hands each resource to at most one caller, so repeated or concurrent
		// close calls close it only once. Each step has its own try, so one failure does not skip
		// the steps after it.
		DataInputStream in = _in.getAndSet(null);
		if (in != null)
			try {
				in.close();
			} catch (IOException e) {
				ConnectionContext.traceMsgOpenClose(log, "SocketMessageService close()", e);
			}
		DataOutputStream out = _out.getAndSet(null);
		if (out != null) {
			try {
				out.flush();
			} catch (IOException e) {
				ConnectionContext.traceMsgOpenClose(log, "SocketMessageService close()", e);
			}
			try {
				out.close();
			} catch (IOException e) {
				ConnectionContext.traceMsgOpenClose(log, "SocketMessageService close()", e);
			}
		}
		// Closing a socket's stream also closes the socket, so the shutdown calls below may fail
		// on an already closed socket. Those failures are only traced.
		Socket cl = _cl.getAndSet(null);
		if (cl != null) {
			try {
				cl.shutdownInput();
			} catch (IOException e) {
				ConnectionContext.traceMsgOpenClose(log, "SocketMessageService close()", e);
			}
			try {
				cl.shutdownOutput();
			} catch (IOException e) {
				ConnectionContext.traceMsgOpenClose(log, "SocketMessageService close()", e);
			}
			try {
				cl.close();
			} catch (IOException e) {
				ConnectionContext.traceMsgOpenClose(log, "SocketMessageService close()", e);
			}
		}
	}

	/**
	 * Precondition: s is connected. When remote peers are not allowed and the peer is not
	 * loopback, the method throws before it stores anything. The error code is picked from the
	 * task id; for example, task 300000000 gives "5532", and any unlisted id gives "5530".
	 */
	public void init(Socket s) throws IOException {
		boolean isLoopback = SocketMessageService.isLoopBackAddress(s);
		if (!connParams.sockeAllowRemote.get() && !isLoopback) {
			final int task = connParams.getTaskId();
			// error code depends on the task that refused the remote connection
			String error = "5530";
			if (task == 200000000)
				error = "5531";
			else if (task == 300000000)
				error = "5532";
			else if (task == 400000000)
				error = "5533";
			else if (task == 500000000)
				error = "5534";
			OseCodedException e = new OseCodedException(error, "0000", SocketMessageService.toString(s));
			getErrorContext().throttleError(log, e, error);
			throw new IOException(e);
		}
		_cl.set(s);
		// Writes go into a buffer, so their bytes reach the socket only when the stream is flushed
		// or the buffer fills.
		_out.set(new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
		_in.set(new DataInputStream(new BufferedInputStream(s.getInputStream())));
	}

	@Override
	public DataInputStream getInputStream() {
		return _in.get();
	}

	@Override
	public DataOutputStream getOutputStream() {
		return _out.get();
	}

	private OseMessage internalReceiveMessage() throws IOException {
		DataInputStream in = _in.get();
		if (in == null)
			return null;
		OseMessage m = null;
		m = OseMessage.read(in);
		return m;
	}

	/**
	 * Returns null without writing once close has cleared the stream. The public send methods
	 * ignore this result and still return the message they were given.
	 */
	private OseMessage internalSendMessage(OseMessage m) throws IOException, OseCodedException {
		DataOutputStream out = _out.get();
		if (out == null)
			return null;
		OseMessage.write(m, out);
		return m;
	}

	public void setClientSocket(Socket c) {
		_cl.set(c);
	}

	public Socket getClientSocket() {
		return _cl.get();
	}

	/**
	 * request is used only to label the trace output. Tracing logs at info level when either log
	 * trace or the traceResponse flag is on, and only the configured number of bytes is shown.
	 */
	@Override
	public OseMessage receiveReply(OseMessage request) throws IOException {
		OseMessage m = internalReceiveMessage();
		if (log.isTraceEnabled() || connParams.traceResponse.get()) {
			log.info("   recv resp " + OseMessage.toString(m, connParams.traceResponseBytes.get()));
			log.info("     for req " + OseMessage.toString(request, connParams.traceRequestBytes.get()));
		}
		return m;
	}

	@Override
	public OseMessage receiveRequest() throws IOException {
		OseMessage m = internalReceiveMessage();
		if (log.isTraceEnabled() || connParams.traceRequest.get()) {
			log.info("    recv req " + OseMessage.toString(m, connParams.traceRequestBytes.get()));
		}
		return m;
	}

	@Override
	public OseMessage sendMessage(OseMessage m) throws IOException, OseCodedException {
		if (log.isTraceEnabled() || connParams.traceRequest.get()) {
			log.info("    send msg " + OseMessage.toString(m, connParams.traceRequestBytes.get()));
		}
		internalSendMessage(m);
		return m;
	}

	@Override
	public OseMessage sendReply(OseMessage request, OseMessage reply) throws IOException, OseCodedException {
		// A null reply fails with code 5502 before anything is logged or written.
		if (reply == null)
			throw new OseCodedException("5502");
		if (log.isTraceEnabled() || connParams.traceResponse.get()) {
			log.info("   send resp " + OseMessage.toString(reply, connParams.traceResponseBytes.get()));
			log.info("      to req " + OseMessage.toString(request, connParams.traceRequestBytes.get()));
		}
		internalSendMessage(reply);
		return reply;
	}

	@Override
	public OseMessage sendRequest(OseMessage request) throws IOException, OseCodedException {
		// A null request fails with code 5501 before anything is logged or written.
		if (request == null)
			throw new OseCodedException("5501");
		if (log.isTraceEnabled() || connParams.traceRequest.get()) {
			log.info("    send req " + OseMessage.toString(request, connParams.traceRequestBytes.get()));
		}
		internalSendMessage(request);
		return request;
	}

	@Override
	public boolean isSocket() {
		return true;
	}

	@Override
	public boolean isMemQ() {
		return false;
	}

}

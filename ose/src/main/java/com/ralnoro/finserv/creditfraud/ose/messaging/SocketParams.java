/*
 * Holds the socket settings for a connection: host, port, accept timeout, whether non-loopback
 * peers are allowed, whether to unbind when full, and the TCP buffer size. Settings other than the
 * host are kept in atomic holders, so values changed at runtime are seen by SocketMessageService
 * and SocketServerThread. use(Properties) applies overrides after the base class and registers
 * each setting under its property name. The defaults are a 64 KiB buffer, remote peers allowed, no
 * unbind on full, port 0 and no accept timeout.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketParams extends ConnectionParams {

	// ************* STATIC ******************************************************************************************

	public static final SocketParams objForComparison = new SocketParams("");

	/**
	 * Tests whether the sample object is an instance of cp's class. It is true when cp's class is
	 * SocketParams or a superclass of it, and false for a subclass of SocketParams.
	 */
	public static boolean isSocket(ConnectionParams cp) {
		if (cp.getClass().isInstance(SocketParams.objForComparison))
			return true;
		else
			return false;
	}

	// ************* PROPERTIES NAMES *******************************************************************************

	public final static String PServerHostName = "socketServerHostName";
	public final static String PServerPort = "socketServerPort";

	public final static String PSocketAcceptTimeOutMs = "socketAcceptTimeOutMs";
	public final static String PSockeAllowRemote = "socketAllowRemote";
	public final static String PSocketUnBindOnFull = "socketUnBindOnFull";
	public final static String PSocketTCPBufSize = "socketTCPBufSize";

	// ************* FIELDS VALUES ********************************************************************************

	public final AtomicInteger BUFSIZE_FOR_TCP = new AtomicInteger(64 * 1024);

	/**
	 * When false, SocketMessageService.init rejects any peer that is not a loopback address.
	 */
	public final AtomicBoolean sockeAllowRemote = new AtomicBoolean(true);

	/**
	 * When true, SocketServerThread.handleFull closes the listening socket.
	 */
	public final AtomicBoolean socketUnBindOnFull = new AtomicBoolean(false);

	public String serverHostName = null;

	/**
	 * 0 makes SocketMessageService.create bind a free ephemeral port.
	 */
	public final AtomicInteger serverPort = new AtomicInteger(0); // random
	/**
	 * 0 or less leaves the accept timeout unset, so accept waits without limit.
	 */
	public final AtomicInteger socketAcceptTimeOutMs = new AtomicInteger(0);

	// ************* CONSTRUCTORS ***********************************************************************************

	public SocketParams(String t) {
		super(t);
	}

	public SocketParams(String t, String host, int port) {
		super(t);
		this.serverHostName = host;
		this.serverPort.set(port);
	}

	/**
	 * Copies the values into this object's own atomics, so later changes to p do not reach the
	 * copy. socketUnBindOnFull is not copied and keeps its default of false.
	 */
	public SocketParams(SocketParams p) {
		super(p);
		this.serverHostName = p.serverHostName;
		this.serverPort.set(p.serverPort.get());
		this.receiveTimeOutMs = p.receiveTimeOutMs;
		this.socketAcceptTimeOutMs.set(p.socketAcceptTimeOutMs.get());
		this.sockeAllowRemote.set(p.sockeAllowRemote.get());
		this.BUFSIZE_FOR_TCP.set(p.BUFSIZE_FOR_TCP.get());
	}

@Override
public void use(Properties props) {
	super.use(props);
	// The host is replaced only by a non-blank value, trimmed, so " hostA " becomes "hostA" and a
	// blank value keeps the current host.
	String s = checkProperty(props,PServerHostName);
	if (s != null && !StringUtil.isEmptyIgnoreSpace(s))
		serverHostName = s.trim();
	put(PServerHostName, this.serverHostName);

	// The remote-peer flag is read only for non-score tasks, and unbind-on-full only for tasks
	// that are neither command nor score. Other tasks keep the defaults.
	if (!isScore()) {
		parseBoolean(props, PSockeAllowRemote, sockeAllowRemote);
		putWritable(PSockeAllowRemote, sockeAllowRemote);
	}

	if (!isCommand() && !isScore()) {
		parseBoolean(props, PSocketUnBindOnFull, socketUnBindOnFull);
		putWritable(PSocketUnBindOnFull, socketUnBindOnFull);
	}

	parseInt(props, PServerPort, serverPort);
	parseInt(props, PSocketAcceptTimeOutMs, socketAcceptTimeOutMs);
	parseInt(props, PSocketTCPBufSize, BUFSIZE_FOR_TCP);

	putWritable(PServerPort, serverPort);
	putWritable(PSocketAcceptTimeOutMs, socketAcceptTimeOutMs);
	putWritable(PSocketTCPBufSize, BUFSIZE_FOR_TCP);
}

	// Show private properties for the task
	@Override
	public String toStringSpecific() {
		// The host and port property names share the "socketServer" prefix used as the filter.
		return toStringFiltered("socketServer");
	}

}

/*
 * Runs the server side of a socket connection. Each connect call blocks in accept on a listening
 * ServerSocket and returns a SocketMessageService for the client that connects. The listening
 * socket is shared state: it is created on the first connect, or early in handleInit for process
 * type 500000000. Pause, shutdown and full (when configured) close it and clear it, so the next
 * connect binds a fresh one.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * A generic socket server thread that accepts a connection and then passes that connection
 * on to be serviced.
 */
public class SocketServerThread extends ConnectionServerThread {

	/**
	 * Null means not bound. connect creates the socket again whenever it finds it null.
	 */
	ServerSocket _serverSocket = null;

	// #########################################################
	// LOGGER
	private static final Logger log = Logger.getLogger(SocketServerThread.class);

	@Override
	public Logger getLog() {
		return log;
	}

	// #########################################################

	public SocketServerThread(SocketParams p, ConnectionServerContext c, ExecutorService t, ExecutorService w, int max, AtomicLong workMaxApiMs, AtomicLong workMaxMs) {
		super(p, c, t, w, max, workMaxApiMs, workMaxMs);
	}

	@Override
	public OseMessageService connect() throws SocketTimeoutException, IOException {

		// If server has not bound, then bind now...
		if (_serverSocket == null) {
			_ctx.traceCreatingAsServer(log, getSocketParams().toString());
			_serverSocket = SocketMessageService.create(getSocketParams());
			_ctx.traceCreatedAsServer(log, SocketMessageService.toString(_serverSocket));
		}

		_ctx.traceSockListening(log);

		// Wait for a connection
		SocketMessageService ms = SocketMessageService.accept(getErrorContext(), _serverSocket, getSocketParams());
		if (ms != null)
			_ctx.traceSockListenerAcceptConnection(log, SocketMessageService.toString(ms.getClientSocket()));

		return ms;
	}

	public SocketParams getSocketParams() {
		return (SocketParams) _params;
	}

	// ************* LIFE CYCLE *******************************************************************************************************

	@Override
	public synchronized void shutdown() {
		// Closing the listening socket also wakes any thread blocked in accept, which then gets a
		// SocketException.
		super.shutdown();
		unbind();
	}

	@Override
	public void handlePause() {
		// Closing the listener refuses new clients while paused. A later connect binds a fresh
		// socket.
		unbind();
	}

	@Override
	public void handleFull() {
		// Unbinds only when socketUnBindOnFull is true, or when no parameters are set.
		SocketParams p = getSocketParams();
		if (p != null && !p.socketUnBindOnFull.get())
			return;
		unbind();
	}

	@Override
	public void handleInit() throws OseCodedException, SocketException, IOException {
		// Process type 500000000 binds at init; the others defer binding to the first connect. If
		// create throws, setup is never signalled.
		if (_serverSocket == null && _ctx.getProcType() == 500000000) {
			_ctx.traceCreatingAsServer(log, getSocketParams().toString());
			_serverSocket = SocketMessageService.create(getSocketParams());
			_ctx.traceCreatedAsServer(log, SocketMessageService.toString(_serverSocket));
		}
		_ctx.signalSetupComplete();
	}

	/**
	 * Close failures are reported with code 5507, and the field is cleared in every case, so the
	 * next connect always creates a new socket.
	 */
	private void unbind() {
		if (_serverSocket != null) {
			try {
				_serverSocket.close();
			} catch (SocketException e) {
				getErrorContext().throttleException(log, e, 
						"5507", "0000", "SocketServerThread shutdown()");
			} catch (IOException e) {
				getErrorContext().throttleException(log, e, 
						"5507", "0000", "SocketServerThread shutdown()");
			}
			_serverSocket = null;
		}
	}

}

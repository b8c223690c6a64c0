/*
 * Sends each transaction over an OSESocketClient to one host or a cluster on a given port, and
 * parks the calling thread for the reply when the transaction requires a response. The client's
 * encoding is set before it starts, so start must precede execute.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.engine.client.ClusterInfo;
import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.OSESocketClientConfig;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class SendToSocket extends Action {
	
	private final OSESocketClient socketClient;
	
	@ConstructorProperties({"host", "port"})
	public SendToSocket(String host, int port) {
		socketClient = new OSESocketClient();
		socketClient.config.setHost(host);
		socketClient.config.setPort(port);
	}
	
	@ConstructorProperties({"clusterInfo", "port"})
	public SendToSocket(ClusterInfo clusterInfo, int port) {
		socketClient = new OSESocketClient();
		socketClient.config.setClusterInfo(clusterInfo);
		socketClient.config.setPort(port);
	}
	
	public OSESocketClientConfig getConfig() {
		return this.socketClient.config;
	}
	
	/**
	 * Unsupported.
	 * @param config
	 */
	public void setConfig(OSESocketClientConfig config) {
		// The configuration belongs to the socket client built in the constructor, so it can only
		// be changed through getConfig, not replaced.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void start(StartContext ctx) throws Exception {
		this.socketClient.setMessageApiEncoding(ctx.getMessageApiEncoding());
		super.start(ctx);
		this.socketClient.start();
	}
	
	@Override
	public void shutdown() {
		Services.shutdown(this.socketClient);
		super.shutdown();
	}

	@Override
	public void execute(Transaction txn) {
		final ParkableTransaction ctxn = (ParkableTransaction)txn;
		socketClient.send(ctxn);
		try {
			if (txn.responseRequired()) {
				// Waits at most submitTimeoutNanos from the client config; an interrupt restores
				// the thread's flag before being wrapped in ClientException, so callers can still
				// see it.
				ctxn.parkThreadInterruptibly(this, socketClient.config.submitTimeoutNanos);
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ClientException("interrupted", e);
		}
	}
}

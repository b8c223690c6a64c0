/*
 * Hands each transaction to an OSESocketClient aimed at either one host or a cluster on the given
 * port, and can block the calling thread until the response arrives. start gives the client the
 * message API encoding before starting it. shutdown stops the client before the base action.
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

/** Uses an OSESocketClient to send transactions to the fraud engine and listens on the socket for the response.
 */
public class SendToSocket extends Action {
	
	private final OSESocketClient socketClient;
	private boolean awaitResponse = true;
	
	@ConstructorProperties({"host", "port"})
	public SendToSocket(String host, int port){
		socketClient = new OSESocketClient();
		socketClient.config.setHost(host);
		socketClient.config.setPort(port);
	}
	
	@ConstructorProperties({"clusterInfo", "port"})
	public SendToSocket(ClusterInfo clusterInfo, int port){
		socketClient = new OSESocketClient();
		socketClient.config.setClusterInfo(clusterInfo);
		socketClient.config.setPort(port);
	}

	public void setAwaitResponse(boolean awaitResponse){ this.awaitResponse = awaitResponse; }

	public OSESocketClientConfig getConfig(){ return socketClient.config; }
	/**
	 * The config is filled in at construction; change it through the object getConfig returns.
	 */
	public void setConfig(OSESocketClientConfig config){ throw new UnsupportedOperationException(); }

	@Override public void start(StartContext ctx) throws Exception {
		socketClient.setMessageApiEncoding(ctx.getMessageApiEncoding());
		super.start(ctx);
		socketClient.start();
	}

	@Override public void shutdown() {
		Services.shutdown(socketClient);
		super.shutdown();
	}

	@Override public void execute(Transaction txn) {
		// Transactions that reach this action must be ParkableTransaction instances, or the cast
		// throws ClassCastException.
		ParkableTransaction ctxn = (ParkableTransaction)txn;
		socketClient.send(ctxn);
		try {
			// Waits only when awaitResponse is on and the transaction asks for a response, and
			// then for at most the client's submitTimeoutNanos.
			if (awaitResponse && txn.responseRequired())
				ctxn.parkThreadInterruptibly(this, socketClient.config.submitTimeoutNanos);
		} catch(InterruptedException e){
			Thread.currentThread().interrupt(); // keep interrupt status
			throw new ClientException("interrupted", e);
		}

	}
}

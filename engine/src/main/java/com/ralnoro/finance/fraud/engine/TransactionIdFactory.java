package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.field.Field;

public abstract class TransactionIdFactory {

	/**
	 * Initially -1, meaning not set.
	 *
	 * @see #setServerId(int)
	 */
	protected int serverId = -1;

	/**
	 * Must be invoked before this is started and must be between 0 and 89.
	 *
	 * @param serverId
	 *          The number used as the server id is used as a part of transaction
	 *          identifiers.
	 */
	public void setServerId(int serverId) {
		// Only 0 to 89 is accepted, and anything else is rejected here rather than at start.
		if (serverId < 0 || serverId > 89) {
			throw new ConfigurationException("unsupported serverId: " + serverId);
		}
		this.serverId = serverId;
	}

	public int getServerId() {
		return serverId;
	}

	public abstract void assignTransactionId(ServerTransaction txn, Field field);

	public void start(StartContext ctx) throws Exception {
		// Fails fast if setServerId was never called, since every id embeds the server id.
		if (serverId < 0) {
			throw new ConfigurationException("serverId is not set");
		}
	}
}

/*
 * Subclass of ParkableTransaction that adds no state or behaviour of its own; its constructor
 * passes the message API encoding straight to the parent, and it keeps a class-level log4j logger.
 */
package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;

import org.apache.log4j.Logger;

public class ClientTransaction extends ParkableTransaction
{
	// ===============================================================

	static final Logger		logger = Logger.getLogger(ClientTransaction.class);

	// ===============================================================

	public ClientTransaction(MessageApiEncoding apie)
	{
		super(apie);
	}

	// ===============================================================
}

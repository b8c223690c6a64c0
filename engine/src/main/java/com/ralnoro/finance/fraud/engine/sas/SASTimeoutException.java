/*
 * Signals a timed-out exchange with SAS; SharedMemoryBuffer throws it directly, or through its
 * Timeout subclass.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

public class SASTimeoutException extends TransactionExecutionException {
	private static final long serialVersionUID = 1L;

	public SASTimeoutException(String msg) {
		super(msg);
	}
}

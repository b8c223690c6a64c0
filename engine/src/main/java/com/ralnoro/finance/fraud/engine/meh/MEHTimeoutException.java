/*
 * Timeout failure whose message is either free text or an elapsed time shown in nanoseconds.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

public class MEHTimeoutException extends TransactionExecutionException {
	/**
	 * for serialization facility 
	 */
	private static final long serialVersionUID = 1L;

	public MEHTimeoutException(long nanos) {
		this(nanos+"ns");
	}

	public MEHTimeoutException(String msg) {
		super(msg);
	}
}

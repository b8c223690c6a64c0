/*
 * Exception that carries a message, an SmhReasonCode, an info-1 code string and a cause, all
 * passed unchanged to TransactionExecutionException.
 */
package com.ralnoro.finance.fraud.engine.client;

/**
 * Represents exceptional data from the ODE server.
 */
public class DnxException extends TransactionExecutionException
{
	// ===============================================================

	private static final long serialVersionUID = 1L;

	// ===============================================================

	public DnxException(final String msg, final SmhReasonCode reasonCode,
	final String smhInfo1Code, final Throwable cause)
	{
		super(msg, reasonCode, smhInfo1Code, cause);
	}

	// ===============================================================
}

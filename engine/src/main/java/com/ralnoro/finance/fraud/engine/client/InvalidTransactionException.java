package com.ralnoro.finance.fraud.engine.client;

/**
 * Problem detected that can be blamed on the message sender. ODE server configuration, network
 * failure, readiness etc. are out of scope.
 */
public class InvalidTransactionException extends TransactionExecutionException
{
	// ===============================================================

	private static final long serialVersionUID = 1L;

	// ===============================================================

	public InvalidTransactionException(final SmhReasonCode reason){
		super(reason);
	}

	/**
	 * Calls the message-only super constructor, then sets the reason code separately.
	 */
	public InvalidTransactionException(final SmhReasonCode reason, final String msg){
		super(msg);
		setSmhReasonCode(reason);
	}

	/**
	 * Also records info1, for example the segment name for MSEG or the field name for BFLD.
	 */
	public InvalidTransactionException(final String msg, final SmhReasonCode reason,
	final String info1){
		super(msg);
		setSmhReasonCode(reason);
		setSmhInfo1Code(info1);
	}

	// ===============================================================
}

/*
 * Unchecked exception raised when a transaction fails during execution, carrying a return code, a
 * reason code and an info string alongside the usual message and cause; all three have setters and
 * can be changed after construction.
 */
package com.ralnoro.finance.fraud.engine.client;

/**
 * Exception intended for cases where a Transaction has some problem during
 * execution.
 * 
 */
public class TransactionExecutionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * These defaults (FAILED, NONE, empty string) stay in place for every constructor that does
	 * not take codes, so getters never return the field's initial null.
	 */
	private SmhReturnCode smhReturnCode = SmhReturnCode.FAILED;
	private SmhReasonCode smhReasonCode = SmhReasonCode.NONE;
	private String smhInfo1Code = "";

	public TransactionExecutionException(SmhReasonCode reason) {
		// The reason's text doubles as the message; info is empty and there is no cause.
		this(reason.toString(), reason, "", null);
	}
	
	/**
	 * Only the reason and info are set here; the return code stays FAILED unless setSmhReturnCode
	 * is called.
	 */
	public TransactionExecutionException(String msg, SmhReasonCode reasonCode, String info1, Throwable cause) {
		super(msg, cause);
		this.smhReasonCode = reasonCode;
		this.smhInfo1Code = info1;
	}
	
	public TransactionExecutionException(String msg) {
		super(msg);
	}

	public TransactionExecutionException(Throwable cause) {
		super(cause);
	}


	public TransactionExecutionException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SmhReturnCode getSmhReturnCode() {
		return smhReturnCode;
	}

	public void setSmhReturnCode(SmhReturnCode smhReturnCode) {
		this.smhReturnCode = smhReturnCode;
	}

	public SmhReasonCode getSmhReasonCode() {
		return smhReasonCode;
	}

	public void setSmhReasonCode(SmhReasonCode smhReasonCode) {
		this.smhReasonCode = smhReasonCode;
	}

	public String getSmhInfo1Code() {
		return smhInfo1Code;
	}

	public void setSmhInfo1Code(String smhInfo1Code) {
		this.smhInfo1Code = smhInfo1Code;
	}
}

/*
 * Unchecked exception carrying an integer return status; the no-argument constructor records
 * Integer.MAX_VALUE as the status.
 */
package com.ralnoro.finance.fraud.engine.sas;

public class SubmitAllTaskException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	private final int returnStatus;
	
	public SubmitAllTaskException() {
		this(Integer.MAX_VALUE);
	}
	
	public SubmitAllTaskException(int returnStatus) {
		super();
		this.returnStatus = returnStatus;
	}
	
	public int getReturnStatus() {
		return returnStatus;
	}

}

/*
 * Checked exception for a failed lookup-list upload that can hold an inds string, log messages and
 * a return code, all filled in after construction through setters.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class LookupListUploadFailedException extends Exception
{
	private static final long serialVersionUID = -146480356848080436L;
	
	/**
	 * All three fields default to empty text or zero, so the getters never return null unless a
	 * setter is given null.
	 */
	private String inds = "";
	private String logMessages = "";
	private int returnCode = 0;
	
	public LookupListUploadFailedException() { super(); }
	public LookupListUploadFailedException(String message) { super(message); }
	public LookupListUploadFailedException(Throwable cause) { super(cause); }
	public LookupListUploadFailedException(String message, Throwable cause) { super(message, cause); }
	
	public String getInds() {
		return inds;
	}
	public void setInds(String inds) {
		this.inds = inds;
	}
	public String getLogMessages() {
		return logMessages;
	}
	public void setLogMessages(String logMessages) {
		this.logMessages = logMessages;
	}
	public int getReturnCode() {
		return returnCode;
	}
	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
	
}

/*
 * Checked exception for a failed operating system command that can also hold the command's log
 * text and return code, set after construction through the setters.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class OperatingSystemCommandFailedException extends Exception
{
	private static final long serialVersionUID = -146480356848080436L;
	
	/**
	 * Defaults to empty text and zero, so callers get non-null values when the setters are never
	 * called.
	 */
	private String logMessages = "";
	private int returnCode = 0;
	
	public OperatingSystemCommandFailedException() { super(); }
	public OperatingSystemCommandFailedException(String message) { super(message); }
	public OperatingSystemCommandFailedException(Throwable cause) { super(cause); }
	public OperatingSystemCommandFailedException(String message, Throwable cause) { super(message, cause); }
	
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

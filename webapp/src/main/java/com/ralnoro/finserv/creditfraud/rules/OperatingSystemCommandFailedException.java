/*
 * Checked exception that carries a failed command's log text and return code, next to the usual
 * message or cause. The thrower builds it, then sets both details with setters.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

public class OperatingSystemCommandFailedException extends ApplicationException {

	/**
	 * This Exception used to capture log, error messages and return code from a command that failed
	 */
	private static final long serialVersionUID = -146480356848080436L;
	
	/**
	 * The defaults "" and 0 mean the getters return an empty log and a zero code when the setters
	 * are never called. A setter given null makes getLogMessages return null.
	 */
	private String logMessages = "";
	private int returnCode = 0;

	public OperatingSystemCommandFailedException() {
		super();
	}

	public OperatingSystemCommandFailedException(String message) {
		super(message);
	}

	public OperatingSystemCommandFailedException(Throwable cause) {
		super(cause);
	}

	public OperatingSystemCommandFailedException(String message, Throwable cause) {
		// The cause is passed to the superclass's two-argument constructor together with the
		// message.
		super(message, cause);
	}

	public OperatingSystemCommandFailedException(ResourceEntry model) {
		super(model);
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

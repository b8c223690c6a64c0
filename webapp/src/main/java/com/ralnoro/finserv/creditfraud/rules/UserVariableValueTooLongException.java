package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

/**
 * No ResourceEntry constructor here either. Callers must pass message text or a cause.
 */
public class UserVariableValueTooLongException extends ApplicationException {
	
	/**
	 * COMMENTS:
	 * Default serial version number for this class
	 */
	private static final long serialVersionUID = -1492778080422L;
	
	/**
	 * COMMENTS:
	 * No-argument constructor
	 */
	public UserVariableValueTooLongException() {
		super();
	}

	public UserVariableValueTooLongException(String message) {
		super(message);
		
	}
	
	/**
	 * Creates an ApplicationException that wraps an underlying cause.
	 * 
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public UserVariableValueTooLongException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates an ApplicationException with a message that wraps an underlying cause.
	 * 
	 * @param message Message of the exception.
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public UserVariableValueTooLongException(String message, Throwable cause) {
		super(message, cause);
	}
	

}

package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

/**
 * Unlike the sibling exceptions, this class has no ResourceEntry constructor. A message must be
 * passed as text or come from a cause.
 */
public class UserVariableDescTooLongException extends ApplicationException {
	
	/**
	 * COMMENTS:
	 * Default serial version number for this class
	 */
	private static final long serialVersionUID = -1492778080422L;
	
	/**
	 * COMMENTS:
	 * No-argument constructor
	 */
	public UserVariableDescTooLongException() {
		super();
	}

	public UserVariableDescTooLongException(String message) {
		super(message);
		
	}
	
	/**
	 * Creates an ApplicationException that wraps an underlying cause.
	 * 
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public UserVariableDescTooLongException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates an ApplicationException with a message that wraps an underlying cause.
	 * 
	 * @param message Message of the exception.
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public UserVariableDescTooLongException(String message, Throwable cause) {
		super(message, cause);
	}
	

}

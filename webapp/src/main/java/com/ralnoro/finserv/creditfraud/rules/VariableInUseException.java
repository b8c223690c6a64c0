package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * This class has no fields of its own. Details about the use must travel in the message, the
 * catalogue entry or the cause.
 */
public class VariableInUseException extends ApplicationException {

	/**
	 * COMMENTS:
	 * Default serial version number for this class
	 */
	private static final long serialVersionUID = -1492778080434L;
		
	/**
	 * COMMENTS:
	 * No-argument constructor
	 */
	public VariableInUseException() {
		super();
	}

	public VariableInUseException(String message) {
		super(message);
		
	}
	
	/**
	 * Creates an ApplicationException that wraps an underlying cause.
	 * 
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public VariableInUseException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates an ApplicationException with a message that wraps an underlying cause.
	 * 
	 * @param message Message of the exception.
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public VariableInUseException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Creates an ApplicationException that corresponds to a resource entry in a message catalogue.
	 * 
	 * @param entry Resource entry with message catalogue entry.
	 */
	public VariableInUseException(ResourceEntry entry) {
		// The message is resolved from the catalogue entry, not from literal text.
		super(entry);
	}

	
}

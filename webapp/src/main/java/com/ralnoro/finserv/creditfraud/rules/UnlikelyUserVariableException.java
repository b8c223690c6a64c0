package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/** 
 * Exception to be thrown when a user variable is unlikely to be valid.
 */

public class UnlikelyUserVariableException extends ApplicationException {

	/**
	 * COMMENTS:
	 * Default serial version number for this class
	 */
	private static final long serialVersionUID = -1492778080434L;
	
	/**
	 * COMMENTS:
	 * No-argument constructor
	 */
	public UnlikelyUserVariableException() {
		super();
	}

	/**
	 * Message-only constructor. The text is passed to ApplicationException unchanged.
	 */
	public UnlikelyUserVariableException(String message) {
		super(message);
		
	}
	
	/**
	 * Creates an ApplicationException that wraps an underlying cause.
	 * 
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public UnlikelyUserVariableException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates an ApplicationException with a message that wraps an underlying cause.
	 * 
	 * @param message Message of the exception.
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public UnlikelyUserVariableException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Creates an ApplicationException that corresponds to a resource entry in a message catalogue.
	 * 
	 * @param entry Resource entry with message catalogue entry.
	 */
	public UnlikelyUserVariableException(ResourceEntry entry) {
		// The message is taken from the catalogue entry rather than built from literal text, so it
		// can be localised.
		super(entry);
	}
	
	

}

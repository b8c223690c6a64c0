package com.ralnoro.finserv.creditfraud.rules;

/**
 * Signal exception to the UI to display an error message when a lookup list
 * is an input dataset for an active variable
 * 
 *
 */
public class LookupListInUseException extends Exception {

	private static final long serialVersionUID = -149420356848080436L;
	
	/**
	 * Carries no reference to the variable that uses the list. Any detail has to go in the
	 * message.
	 */
	public LookupListInUseException() {
		// default
	}
	
	public LookupListInUseException(String message) {
		super(message);
	}
	
	public LookupListInUseException(Throwable cause) {
		super(cause);
	}

	public LookupListInUseException(String message,
			Throwable cause) {
		super(message, cause);
	}
}

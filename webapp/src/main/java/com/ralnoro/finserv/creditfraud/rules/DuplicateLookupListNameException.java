package com.ralnoro.finserv.creditfraud.rules;

/**
 * Signal exception to the UI to display an error message when another lookup list already
 * uses the same lookup list name
 * 
 *
 */
public class DuplicateLookupListNameException extends Exception {

	private static final long serialVersionUID = -149277356848080436L;
	
	/**
	 * Carries no fields of its own. The conflicting name, if reported, has to be placed in the
	 * message.
	 */
	public DuplicateLookupListNameException() {
		// default
	}
	
	public DuplicateLookupListNameException(String message) {
		super(message);
	}
	
	public DuplicateLookupListNameException(Throwable cause) {
		super(cause);
	}

	public DuplicateLookupListNameException(String message,
			Throwable cause) {
		super(message);
	}
}

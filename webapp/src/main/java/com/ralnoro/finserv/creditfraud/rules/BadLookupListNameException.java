package com.ralnoro.finserv.creditfraud.rules;

/**
 * Signal exception to the UI to display an error message when a lookup list name 
 * is invalid
 *
 */
public class BadLookupListNameException extends Exception {

	private static final long serialVersionUID = -149420356848080436L;
	
	/**
	 * Carries no fields of its own. Any detail about the rejected lookup list name travels in the
	 * message.
	 */
	public BadLookupListNameException() {
		// default
	}
	
	public BadLookupListNameException(String message) {
		super(message);
	}
	
	public BadLookupListNameException(Throwable cause) {
		super(cause);
	}

	public BadLookupListNameException(String message,
			Throwable cause) {
		super(message);
	}
}

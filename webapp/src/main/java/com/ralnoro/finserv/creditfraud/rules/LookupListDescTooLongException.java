package com.ralnoro.finserv.creditfraud.rules;

/**
 * Signal exception to the UI to display an error message when the lookup list 
 * description is too long
 * 
 *
 */
public class LookupListDescTooLongException extends Exception {

	private static final long serialVersionUID = -149420356848080436L;
	
	/**
	 * Carries no lengths of its own. Any limit or actual length has to be put in the message by
	 * the thrower.
	 */
	public LookupListDescTooLongException() {
		// default
	}
	
	public LookupListDescTooLongException(String message) {
		super(message);
	}
	
	public LookupListDescTooLongException(Throwable cause) {
		super(cause);
	}

	public LookupListDescTooLongException(String message,
			Throwable cause) {
		super(message, cause);
	}
}

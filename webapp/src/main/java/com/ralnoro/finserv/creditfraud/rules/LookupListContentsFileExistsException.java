package com.ralnoro.finserv.creditfraud.rules;

/**
 * Signal exception to the UI to display an error message when a CSV file 
 * already exists with the same name
 * 
 *
 */
public class LookupListContentsFileExistsException extends Exception {

	private static final long serialVersionUID = -149420356848080436L;
	
	/**
	 * Carries no fields of its own. The name of the existing file, if reported, has to travel in
	 * the message.
	 */
	public LookupListContentsFileExistsException() {
		// default
	}
	
	public LookupListContentsFileExistsException(String message) {
		super(message);
	}
	
	public LookupListContentsFileExistsException(Throwable cause) {
		super(cause);
	}

	public LookupListContentsFileExistsException(String message,
			Throwable cause) {
		super(message, cause);
	}
}

package com.ralnoro.finserv.creditfraud.rules;

/**
 * Signal exception to the UI to display an error message when a CSV file
 * is not imported or the name is invalid
 * 
 *
 */
public class BadLookupListContentsFileNameException extends Exception {

	private static final long serialVersionUID = -146942035684808036L;
	
	public BadLookupListContentsFileNameException() {
		// default
	}
	
	public BadLookupListContentsFileNameException(String message) {
		super(message);
	}
	
	public BadLookupListContentsFileNameException(Throwable cause) {
		super(cause);
	}

	public BadLookupListContentsFileNameException(String message,
			Throwable cause) {
		super(message);
	}
	
	/**
	 * Reads the message as the file name, so this needs a non-null message. Only a ".csv" or
	 * ".sas7bdat" ending counts, with case kept as given.
	 */
	public boolean isExtensionOk() {
	    String fileName = super.getMessage();

	    return fileName.endsWith(".csv") || fileName.endsWith(".sas7bdat");
	}
}

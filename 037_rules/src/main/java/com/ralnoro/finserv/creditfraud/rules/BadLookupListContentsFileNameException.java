/*
 * Checked exception whose message is expected to hold the offending contents file name, which
 * isExtensionOk then inspects.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class BadLookupListContentsFileNameException extends Exception
{
	private static final long serialVersionUID = -146942035684808036L;
	
	public BadLookupListContentsFileNameException() { super(); }
	public BadLookupListContentsFileNameException(String message) { super(message); }
	public BadLookupListContentsFileNameException(Throwable cause) { super(cause); }
	public BadLookupListContentsFileNameException(String message, Throwable cause) { super(message); }
	
	/**
	 * True only when the message ends with .csv or .sas7bdat, and the check is case-sensitive, so
	 * a message of DATA.CSV yields false.
	 */
	public boolean isExtensionOk() {
		String fileName = super.getMessage();
		return (fileName.endsWith(".csv") || fileName.endsWith(".sas7bdat"));
	}
	
}

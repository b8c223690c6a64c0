/*
 * Checked exception for a lookup-list description that is too long, with no fields beyond message
 * and cause.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class LookupListDescTooLongException extends Exception
{
	private static final long serialVersionUID = -149420356848080436L;
	
	public LookupListDescTooLongException() { super(); }
	public LookupListDescTooLongException(String message) { super(message); }
	public LookupListDescTooLongException(Throwable cause) { super(cause); }
	public LookupListDescTooLongException(String message, Throwable cause) { super(message, cause); }
	
}

/*
 * Checked exception for a lookup-list field list that is too long, with no fields beyond message
 * and cause.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class LookupListFieldListTooLongException extends Exception
{
	private static final long serialVersionUID = -149420356848080436L;
	
	public LookupListFieldListTooLongException() { super(); }
	public LookupListFieldListTooLongException(String message) { super(message); }
	public LookupListFieldListTooLongException(Throwable cause) { super(cause); }
	public LookupListFieldListTooLongException(String message, Throwable cause) { super(message, cause); }
	
}

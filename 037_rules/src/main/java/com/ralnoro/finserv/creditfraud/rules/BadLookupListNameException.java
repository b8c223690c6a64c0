/*
 * Checked exception for an unacceptable lookup-list name, carrying only a message or a cause and
 * no fields of its own.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class BadLookupListNameException extends Exception
{
	private static final long serialVersionUID = -149420356848080436L;
	
	public BadLookupListNameException() { super(); }
	public BadLookupListNameException(String message) { super(message); }
	public BadLookupListNameException(Throwable cause) { super(cause); }
	public BadLookupListNameException(String message, Throwable cause) { super(message); }
	
}

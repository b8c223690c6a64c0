/*
 * Checked exception for a duplicate lookup-list name, carrying only a message or a cause and no
 * extra fields.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class DuplicateLookupListNameException extends Exception
{
	private static final long serialVersionUID = -149277356848080436L;
	
	public DuplicateLookupListNameException() { super(); }
	public DuplicateLookupListNameException(String message) { super(message); }
	public DuplicateLookupListNameException(Throwable cause) { super(cause); }
	public DuplicateLookupListNameException(String message, Throwable cause) { super(message); }
	
}

/*
 * Checked exception signalling that a lookup list is in use, with no fields beyond message and
 * cause.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class LookupListInUseException extends Exception
{
	private static final long serialVersionUID = -149420356848080436L;
	
	public LookupListInUseException() { super(); }
	public LookupListInUseException(String message) { super(message); }
	public LookupListInUseException(Throwable cause) { super(cause); }
	public LookupListInUseException(String message, Throwable cause) { super(message, cause); }
	
}

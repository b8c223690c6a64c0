/*
 * Checked exception signalling that a lookup-list contents file already exists, with no fields
 * beyond message and cause.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class LookupListContentsFileExistsException extends Exception
{
	private static final long serialVersionUID = -149420356848080436L;
	
	public LookupListContentsFileExistsException() { super(); }
	public LookupListContentsFileExistsException(String message) { super(message); }
	public LookupListContentsFileExistsException(Throwable cause) { super(cause); }
	/**
	 * Both message and cause go to the superclass, so getCause and stack traces include the cause.
	 */
	public LookupListContentsFileExistsException(String message, Throwable cause) { super(message, cause); }
	
}

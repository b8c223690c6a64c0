/*
 * Checked exception for a duplicate lookup-list input dataset, carrying only a message or a cause
 * and no extra fields.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class DuplicateLookupListInputDatasetException extends Exception
{
	private static final long serialVersionUID = -149277356848080436L;
	
	public DuplicateLookupListInputDatasetException() { super(); }
	public DuplicateLookupListInputDatasetException(String message) { super(message); }
	public DuplicateLookupListInputDatasetException(Throwable cause) { super(cause); }
	public DuplicateLookupListInputDatasetException(String message, Throwable cause) { super(message); }
	
}

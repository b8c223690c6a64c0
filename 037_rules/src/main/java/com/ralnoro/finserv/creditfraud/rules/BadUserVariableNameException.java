/*
 * Application exception reporting an invalid user variable name, with no extra state beyond the
 * message and cause.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class BadUserVariableNameException extends ApplicationException 
{
	private static final long serialVersionUID = -1492778080437L;
	
	public BadUserVariableNameException() { super(); }
	public BadUserVariableNameException( String message ) { super( message ); }
	public BadUserVariableNameException( Throwable cause ) { super( cause ); }
	/**
	 * The cause goes into the inherited _cause field after a message-only super call, not through
	 * the superclass constructor.
	 */
	public BadUserVariableNameException( String message, Throwable cause ) 
	{ 
		super( message );
		_cause = cause; 
	}
}

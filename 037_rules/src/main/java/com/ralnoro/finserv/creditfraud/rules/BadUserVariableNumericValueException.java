/*
 * Application exception reporting an unacceptable numeric value for a user variable, with no extra
 * state.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class BadUserVariableNumericValueException extends ApplicationException 
{
	private static final long serialVersionUID = -1492778080422L;
	
	public BadUserVariableNumericValueException() { super(); }
	public BadUserVariableNumericValueException( String message ) { super( message ); }
	public BadUserVariableNumericValueException( Throwable cause ) { super( cause ); }
	/**
	 * The cause goes into the inherited _cause field after a message-only super call, not through
	 * the superclass constructor.
	 */
	public BadUserVariableNumericValueException( String message, Throwable cause ) 
	{ 
		super( message );
		_cause = cause; 
	}
}

/*
 * Checked exception for a problem in a lookup-list definition, with no fields beyond message and
 * cause.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class LookupListDefinitionException extends Exception
{
	private static final long serialVersionUID = -149420356080436L;
	
	public LookupListDefinitionException() { super(); }
	public LookupListDefinitionException(String message) { super(message); }
	public LookupListDefinitionException(Throwable cause) { super(cause); }
	public LookupListDefinitionException(String message, Throwable cause) { super(message, cause); }
	
}

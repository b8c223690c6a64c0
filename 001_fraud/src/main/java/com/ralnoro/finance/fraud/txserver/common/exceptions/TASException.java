/*
 * A checked exception whose constructors each pass their arguments straight to Exception, so
 * message, cause and suppression settings behave as for any Throwable.
 */
package com.ralnoro.finance.fraud.txserver.common.exceptions;

public class TASException 
extends Exception
{
	private static final long serialVersionUID = 6248371575371908347L;

	public TASException()
    {
        super();
    }
    
    /**
     * Passing false for writableStackTrace leaves the stack trace unfilled.
     */
    public TASException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
    
    public TASException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public TASException(String message)
    {
        super(message);
    }
    
    public TASException(Throwable cause)
    {
        super(cause);
    }
}

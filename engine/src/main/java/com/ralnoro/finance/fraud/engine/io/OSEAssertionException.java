package com.ralnoro.finance.fraud.engine.io;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

/**
 * thrown when an internal consistency check fails.
 */
public class OSEAssertionException extends TransactionExecutionException
{
	private static final long	serialVersionUID	= 1L;

	public OSEAssertionException(Throwable t)
	{
		super(t);
	}

	/**
	 * blank assertion exception
	 */
	public OSEAssertionException()
	{
		super("");
	}

	public OSEAssertionException(String msg)
	{
		super(msg);
	}
}

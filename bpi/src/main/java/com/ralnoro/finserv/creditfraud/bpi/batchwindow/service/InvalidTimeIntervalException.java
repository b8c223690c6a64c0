package com.ralnoro.finserv.creditfraud.bpi.batchwindow.service;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindowException;

/**
 * Thrown when a time interval is invalid.
 */

public class InvalidTimeIntervalException extends BatchWindowException
{
	/**
	 * Fixed serialization version, since exceptions are Serializable through Throwable as well.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param msg The error message.
	 */
	public InvalidTimeIntervalException( String msg )
	{
		super( msg );
	}
}

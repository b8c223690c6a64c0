package com.ralnoro.finserv.creditfraud.bpi.batchwindow.service;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindowException;

/**
 * Thrown when a time is invalid.
 */

public class InvalidTimeException extends BatchWindowException
{
	/**
	 * Fixed serialization version, since exceptions are Serializable through Throwable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param msg The error message.
	 */
	public InvalidTimeException( String msg )
	{
		super( msg );
	}
}

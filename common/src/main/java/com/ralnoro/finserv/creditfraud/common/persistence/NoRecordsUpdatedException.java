package com.ralnoro.finserv.creditfraud.common.persistence;

/**
 * Thrown when no matching records were updated. It is up to the calling
 * method to catch this exception in try/catch block and handle appropriately.
 * Inherits from runtime exceptions instead of exception.
 * 
 */
public class NoRecordsUpdatedException extends RuntimeException
{
	/**
	 * This value must stay fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -1275393906062368458L;

	/**
	 * constructor with the default exception message
	 */
	public NoRecordsUpdatedException()
	{
		super("No matching records were updated.");
	}
}

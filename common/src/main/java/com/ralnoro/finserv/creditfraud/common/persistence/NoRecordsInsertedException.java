package com.ralnoro.finserv.creditfraud.common.persistence;

/**
 * Thrown when no records were inserted. It is up to the calling method to
 * catch this exception in try/catch block and handle appropriately.
 * Inherits from runtime exceptions instead of exception.
 * 
 */
public class NoRecordsInsertedException extends RuntimeException
{
	/**
	 * This value must stay fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -8795951837290252078L;

	/**
	 * constructor with the default exception message
	 */
	public NoRecordsInsertedException()
	{
		super("No records were inserted.");
	}
}

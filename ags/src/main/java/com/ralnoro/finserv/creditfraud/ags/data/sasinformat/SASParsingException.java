package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

/**
 * Data could not be correctly parsed
 */
public class SASParsingException extends Exception
{

	/**
	 * A fixed serial version keeps serialized instances readable across rebuilds of this class.
	 */
	private static final long serialVersionUID = -8359927698866853421L;

	/**
	 * Constructs a SASParsingException object
	 */
	public SASParsingException()
	{
		super();
	}

	/**
	 * Constructs a SASParsingException object
	 * @param message
	 */
	public SASParsingException(String message)
	{
		super(message);
	}

	/**
	 * Constructs a SASParsingException object
	 * @param cause
	 */
	public SASParsingException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Constructs a SASParsingException object
	 * @param message
	 * @param cause
	 */
	public SASParsingException(String message, Throwable cause)
	{
		// Keeps the cause, such as a NumberFormatException, in the stack trace.
		super(message, cause);
	}

}

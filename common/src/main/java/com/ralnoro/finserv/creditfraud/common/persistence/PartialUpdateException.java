package com.ralnoro.finserv.creditfraud.common.persistence;

import org.springframework.jms.JmsException;

/**
 * Provide a general exception for partially complete updates.
 * The details of the exception cause will be maintained, but this will allow
 * for a more generic catch mechanism.  If the cause is a JMS exception, 
 * just bubble that error up for more details.
 * 
 */
public class PartialUpdateException extends RuntimeException
{
	private static final long serialVersionUID = -811396452734510177L;
	
	/**
	 * constructor
	 * 
	 * @param internalException exception responsible for partial update
	 */
	public PartialUpdateException(RuntimeException internalException)
	{
		super(internalException);
	}
	
	/**
	 * constructor with a custom message
	 * 
	 * @param message custom message to return as part of this exception
	 * @param internalException exception responsible for partial update
	 */
	public PartialUpdateException(
			String message,
			RuntimeException internalException)
	{
		super(message, internalException);
	}
	
	/**
	 * if JMS exception is found in the stack, return
	 * underlying error code
	 * 
	 * @return JMS error code
	 */
	public String getErrorCode()
	{
		// look for possible exception in hierarchy
		Throwable throwable = getCause();
		// Walks the cause chain and stops at the first JmsException, so a deeper JmsException is
		// never looked at.
		while (
				throwable != null &&
				!(throwable instanceof JmsException))
		{
			throwable = throwable.getCause();
		}
		
		// try to get error code
		// if it exists
		String errorCode = null;
		if (throwable != null)
		{
			errorCode = ((JmsException)throwable).getErrorCode();
		}
		
		// Never null. An empty string means there was no JmsException, or it had no code.
		return (errorCode == null) ? "" : errorCode;
	}
	
	/**
	 * if JMS exception is found in the stack, attempt to return
	 * underlying exception message
	 * 
	 * @return exception message  if deeper exception message exists, and if not defaults to parent exception message
	 */
	public String getMessage()
	{
		// look for possible exception in hierarchy
		Throwable throwable = getCause();
		while (
				throwable != null &&
				!(throwable instanceof JmsException))
		{
			throwable = throwable.getCause();
		}
		
		// try to get deeper exception message
		// if it exists
		// other try to fall back the parent exception message
		if (throwable != null) {
			// The JmsException's message wins over any custom message given to the constructor.
			return throwable.getMessage();
		} else {
			// With the one-argument constructor, the parent message is the cause's toString().
			return super.getMessage();
		}
	}
}

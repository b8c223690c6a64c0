/*
 * Checked exception declared by the TAS client's request methods. Each constructor passes its
 * arguments straight to the matching Exception or Throwable constructor, so message, cause,
 * suppression and stack-trace behaviour are those of the standard classes.
 */
package com.ralnoro.finserv.common.tas;

public class TASClientException extends Exception {

	/**
	 * Fixed serial id so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = 5450280503738719808L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Exception#Exception()
	 */
	public TASClientException() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#Throwable(java.lang.String,
	 * java.lang.Throwable, boolean, boolean)
	 */
	public TASClientException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		// With writableStackTrace false, no stack trace is recorded for this exception.
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#Throwable(java.lang.String, java.lang.Throwable)
	 */
	public TASClientException(String message, Throwable cause) {
		super(message, cause);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Exception#Exception(java.lang.String)
	 */
	public TASClientException(String message) {
		super(message);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#Throwable(java.lang.Throwable)
	 */
	public TASClientException(Throwable cause) {
		super(cause);

	}

}

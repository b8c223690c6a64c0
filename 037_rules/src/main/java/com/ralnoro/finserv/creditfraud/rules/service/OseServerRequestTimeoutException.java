/*
 * Application exception for an OSE server request that timed out.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;

public class OseServerRequestTimeoutException extends ApplicationException {

	public OseServerRequestTimeoutException() {
		super();
	}


	public OseServerRequestTimeoutException(String message) {
		super(message);
	}


	public OseServerRequestTimeoutException(Throwable cause) {
		super(cause);
	}


	/**
	 * The cause is stored in the inherited _cause field rather than passed to the super
	 * constructor.
	 */
	public OseServerRequestTimeoutException(String message, Throwable cause) {
		super(message);
		_cause = cause;
	}

}

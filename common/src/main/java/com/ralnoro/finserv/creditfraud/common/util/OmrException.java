package com.ralnoro.finserv.creditfraud.common.util;

/**
 * Raised when the metadata server cannot be reached or does not hold the requested logins.
 */
public class OmrException extends Exception {

	private static final long serialVersionUID = 1L;

	public OmrException(String message) {
		super(message);
	}

	public OmrException(String message, Exception cause) {
		super(message, cause);
	}
}

/*
 * Checked exception that carries a message and, optionally, the exception that caused it.
 */
package com.ralnoro.finserv.creditfraud.ose;

public   class OseException extends Exception {
	private static final long serialVersionUID = 1L;

	public OseException(String message) {
		super(message);
	}

	public OseException(String message, Exception cause) {
		super(message, cause);
	}

}

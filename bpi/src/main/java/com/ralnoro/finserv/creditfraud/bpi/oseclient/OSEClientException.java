package com.ralnoro.finserv.creditfraud.bpi.oseclient;

import com.ralnoro.finserv.creditfraud.bpi.BPIException;

/**
 * Thrown when an I/O error occurs while communicating with an Open Score
 * Engine.
 * 
 * 
 */
public class OSEClientException extends BPIException {

	/**
	 * A fixed serial version keeps serialized forms compatible as long as the fields stay
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Construct an <code>OSEClientException</code> with the specified detail
	 * message.
	 * 
	 * @param msg
	 *          the detail message
	 */
	public OSEClientException(String msg) {
		super(msg);
	}

	/**
	 * Construct an <code>OSEClientException</code> with the specified detail
	 * message and nested exception.
	 * 
	 * @param msg
	 *          the detail message.
	 * @param cause
	 *          the exception thrown which triggered this exception being thrown
	 */
	public OSEClientException(String msg, Throwable cause) {
		// The cause is kept so the underlying I/O failure stays reachable through getCause.
		super(msg, cause);
	}
}

package com.ralnoro.finserv.creditfraud.fcm.xml;

/**
 * Failure to write an object as XML, to read it back, or to validate XML against its schema.
 */
public class XMLSerializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public XMLSerializationException(String message) {
		super(message);
	}

	public XMLSerializationException(Throwable cause) {
		super(cause);
	}
}

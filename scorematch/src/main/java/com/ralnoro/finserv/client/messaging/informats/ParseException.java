package com.ralnoro.finserv.client.messaging.informats;

/**
 * ParseException instances are thrown by informats that fail.
 *
 */
public class ParseException extends RuntimeException {
	/**
	 * Unchecked, so callers need not catch it. It differs from the checked
	 * java.text.ParseException of the same simple name.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a ParseException with the specified message String
	 * @param message a message explaining the failure
	 */
	public ParseException(String message) {
		super(message);
	}
}

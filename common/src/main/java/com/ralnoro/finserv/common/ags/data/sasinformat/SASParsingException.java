/*
 * Checked exception that the informat parsers throw when field bytes cannot be decoded or do not
 * match the expected format.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

public class SASParsingException extends Exception {

	/**
	 * Serial Version
	 */
	private static final long serialVersionUID = -8359927698866853421L;

	public SASParsingException() { super(); }
	public SASParsingException(String message){ super(message); }
	public SASParsingException(Throwable cause) { super(cause); }
	public SASParsingException(String message, Throwable cause) { super(message,cause); }
}

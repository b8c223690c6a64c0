package com.ralnoro.finance.fraud.analysis.exceptions;

/**
 * Failure opening, writing or reading an index.
 */
public class IndexException extends Exception {

	private static final long serialVersionUID = 4473093196281604279L;

	public IndexException(String message) {
		super(message);
	}

	public IndexException(String message, Throwable cause) {
		super(message, cause);
	}
}

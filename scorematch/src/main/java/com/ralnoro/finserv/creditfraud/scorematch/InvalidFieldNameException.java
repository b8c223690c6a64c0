/*
 * Reports a field name that cannot be resolved, built from either a message or an underlying
 * cause.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

public class InvalidFieldNameException extends ScoreMatchException {
	private static final long serialVersionUID = 1L;
	public InvalidFieldNameException(String message) {
		super(message);
	}
	public InvalidFieldNameException(Throwable t) {
		super(t);
	}
}

/*
 * A ScoreMatchException subtype constructed only from a message string.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

public class InconsistentModelException extends ScoreMatchException {
	private static final long serialVersionUID = 1L;
	public InconsistentModelException(String message) {
		super(message);
	}
}

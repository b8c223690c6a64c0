/*
 * Checked exception that carries a message, a cause, both or neither, through four constructors
 * that pass them straight to Exception.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

/** Used when a problem occurs processing a score.
 */
public class ScoreMatchException extends Exception{
	private static final long serialVersionUID = 1L;

	public ScoreMatchException() { super(); }
	public ScoreMatchException(String message) { super(message); }
	public ScoreMatchException(Throwable cause) { super(cause); }
	public ScoreMatchException(String message, Throwable cause) { super(message, cause); }
}

package com.ralnoro.finserv.creditfraud.scorematch;

/** Used when a command line option or its value is not valid.
 */
public class ParameterException extends ScoreMatchException {
	private static final long serialVersionUID = 1L;

	public ParameterException(String message) { super(message); }
	public ParameterException(Throwable cause) { super(cause); }
}

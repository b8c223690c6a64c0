package com.ralnoro.finserv.creditfraud.mapper.dto.events;

import java.io.Serializable;

/**
 * One line of a rule test or estimation log, with its level and line number.
 */
public class LogEventDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum LogLevel { DEBUG, INFO, WARNING, ERROR }

	private final LogLevel level;
	private final int line;
	private final String text;

	public LogEventDTO(LogLevel level, int line, String text) {
		this.level = level;
		this.line = line;
		this.text = text;
	}

	public LogLevel getLevel() { return level; }
	public int getLine() { return line; }
	public String getText() { return text; }
}

/*
 * Splits a format spec such as "$CHAR8." or "F8.2" into a character flag, a name, a width and a
 * decimal count. The spec is trimmed and upper-cased, and must match the whole pattern including
 * the dot; any failure throws a RuntimeException from the constructor.
 */
package com.ralnoro.finserv.client.messaging.informats;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for the format specification syntax
 */
public class FormatParser {

	private static final String TYPE_PATTERN = "(\\$?)";
	/**
	 * The name group is lazy, so trailing digits fall to the width group: "CHAR8." gives name CHAR
	 * and width 8, and "Z12.3" gives Z, 12 and 3.
	 */
	private static final String NAME_PATTERN = "([A-Z_0-9]*?)";
	private static final String WIDTH_PATTERN = "(\\d*)";
	private static final String DOT_PATTERN = "\\.";
	private static final String DEC_PATTERN = "(\\d*)";
	private static final String PATTERN_STRING = TYPE_PATTERN + NAME_PATTERN
			+ WIDTH_PATTERN + DOT_PATTERN + DEC_PATTERN;
	private static final Pattern PATTERN = Pattern.compile(PATTERN_STRING);

	public FormatParser(String spec) {
		if (spec == null)
			throw new RuntimeException("Format specification is null");
		if (spec.length() == 0)
			throw new RuntimeException("Format specification is empty");
		Matcher m = FormatParser.PATTERN.matcher(spec.trim().toUpperCase());
		if (!m.matches())
			throw new RuntimeException("Format specification [" + spec + "] syntax is invalid");
		this.character = m.group(1).equals("$");
		// An empty name defaults to F, so "8.2" parses as numeric F with width 8 and 2 decimals; a
		// missing width or decimal count becomes 0.
		this.name = m.group(2).length() == 0 ? "F" : m.group(2);
		this.width = m.group(3).length() == 0 ? 0 : Integer.parseInt(m.group(3));
		this.decimals = m.group(4).length() == 0 ? 0 : Integer.parseInt(m.group(4));
	}

	private final boolean character;

	public String getName() {
		return name;
	}

	public boolean isCharacter() {
		return character;
	}

	public boolean isNumeric() {
		return !isCharacter();
	}

	public int getWidth() {
		return width;
	}

	public int getDecimals() {
		return decimals;
	}

	private final String name;
	private final int width;
	private final int decimals;
}

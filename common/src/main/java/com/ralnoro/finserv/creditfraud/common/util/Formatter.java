package com.ralnoro.finserv.creditfraud.common.util;

/**
 * Formats values for display (bean "formatter" of the application registry).
 */
public class Formatter {

	public static final String PHONE_PATTERN = "(###) ###-####";
	public static final String SSN_PATTERN = "###-##-####";

	/**
	 * Puts the characters of the text into the '#' places of the pattern; other pattern characters
	 * are copied. When the text has more characters than the pattern places they are appended; when
	 * it has fewer, the pattern stops at the first unfilled place. Null text gives "".
	 */
	public String applyPattern(String text, String pattern) {
		if (text == null) {
			return "";
		}
		if (pattern == null || pattern.length() == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int t = 0;
		for (int p = 0; p < pattern.length(); p++) {
			char c = pattern.charAt(p);
			if (c == '#') {
				if (t >= text.length()) {
					break;
				}
				sb.append(text.charAt(t++));
			} else {
				sb.append(c);
			}
		}
		sb.append(text.substring(t));
		return sb.toString();
	}

	/** A ten-digit number as (999) 999-9999; anything else is returned as it is. */
	public String formatPhone(String phone) {
		return formatDigits(phone, 10, PHONE_PATTERN);
	}

	/** A nine-digit number as 999-99-9999; anything else is returned as it is. */
	public String formatSSN(String ssn) {
		return formatDigits(ssn, 9, SSN_PATTERN);
	}

	private String formatDigits(String value, int digits, String pattern) {
		if (value == null) {
			return "";
		}
		String v = value.trim();
		if (v.length() != digits || !v.chars().allMatch(Character::isDigit)) {
			return value;
		}
		return applyPattern(v, pattern);
	}
}

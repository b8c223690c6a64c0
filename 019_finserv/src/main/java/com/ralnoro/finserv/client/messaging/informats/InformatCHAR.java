/*
 * Decides whether a format spec names the character CHAR informat, and decodes raw bytes into a
 * String using the charset the given Encoding names. canHandle relies on FormatParser for the type
 * and name, while input maps null to null, empty to "", and turns an unknown charset name into a
 * RuntimeException.
 */
package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

/**
 * Handles the CHAR informat, which reads bytes as characters, using
 * a given character set encoding.
 */
public class InformatCHAR {

	public static final boolean canHandle(String informat) {
		if ((informat == null) || (informat.trim().length() == 0))
			return false;
		// A spec that is not blank but fails the parser's syntax, such as "$CHAR" without the
		// trailing dot, throws from the parser instead of returning false.
		FormatParser fp = new FormatParser(informat);
		if (!fp.isCharacter())
			return false;
		if (!fp.getName().equals("CHAR"))
			return false;
		return true;
	}

	public static String input(byte[] value, Encoding encoding) {
		if (value == null)
			return null;
		if (value.length == 0)
			return "";
		String result = null;
		try {
			result = new String(value, encoding.getCharsetName());
		} catch (UnsupportedEncodingException e) {
			final String template = "''{0}'' is not a recognized character set name in this Java Virtual Machine";
			String message = MessageFormat.format(template,
				encoding.getCharsetName());
			throw new RuntimeException(message);
		}
		return result;
	}
}

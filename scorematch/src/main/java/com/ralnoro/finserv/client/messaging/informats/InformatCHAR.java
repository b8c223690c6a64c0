/*
 * Decodes a fixed-length column of bytes into a String using the charset of the given Encoding.
 * parse trims trailing blanks and returns null for empty or all-blank input, while input keeps
 * every blank and returns "" for an empty array. canHandle accepts only a spec whose parsed name
 * is CHAR.
 */
package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

/**
 * The CHAR informat reads a fixed-length column. CHARw. does not remove leading or embedded blanks.
 *
 */
public class InformatCHAR {
		
	/**
	 * Reads a fixed-length column. Trailing blanks are trimmed, leading 
	 * blanks are kept.
	 */
	public static String parse(byte[] input, Encoding encoding) {
		if(input == null || input.length == 0) return null;
		try {
			String charsetName = encoding.getCharsetName();
			String rawString = new String(input,charsetName);
			// The regex also strips trailing tabs and newlines, so "  AB  " becomes "  AB", and an
			// all-blank column becomes "" and then null.
			String output = rawString.replaceAll("\\s*$","");		// Trim trailing spaces
			return output.equals("") ? null : output;
		} catch(UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
	}


	public static final boolean canHandle(String informat) {
		if ((informat == null) || (informat.trim().length() == 0))
			return false;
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
		// Unlike parse, an empty array yields "" rather than null, and no blanks are trimmed.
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

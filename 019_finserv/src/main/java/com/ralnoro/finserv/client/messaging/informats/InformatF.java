/*
 * Recognises numeric specs whose base name is F or Z, and converts bytes into a Double after
 * decoding them with the Encoding's charset and trimming. Blank text or a lone "." yields null as
 * a missing value, unparseable text yields NaN instead of an exception, and only an unknown
 * charset throws.
 */
package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

/**
 * Reads a number
 */
public class InformatF {

	public static boolean canHandle(String informat) {
		if ((informat == null) || (informat.length() == 0))
			return false;
		FormatParser fp = new FormatParser(informat);
		if (!fp.isNumeric())
			return false;
		String baseName = fp.getName();
		// A bare numeric spec like "8.2" also passes, because the parser turns an empty name into
		// F.
		return baseName.equals("F") || baseName.equals("Z");
	}

	public static Double input(byte[] bytes, Encoding encoding) {
		Double result = null;
		if ((bytes == null) || (bytes.length == 0))
			return null;
		try {
			String s = new String(bytes, encoding.getCharsetName()).trim();
			if (s.equals("."))
				return null;
			if (s.length() == 0)
				return null;
			double d = Double.parseDouble(s);
			result = new Double(d);
		} catch (UnsupportedEncodingException e) {
			final String template = "''{0}'' is not a valid character set for this Java virtual machine";
			String message = MessageFormat.format(template, encoding.getCharsetName());
			throw new RuntimeException(message);
		} catch (NumberFormatException e) {
			// For example " 12.5 " gives 12.5, but "1,2" fails to parse and gives NaN.
			result = Double.NaN;
		}
		return result;
	}
}

package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

/**
 * F informat
 *
 */
public class InformatF {
	
	/**
	 * Reads numeric data from standard ASCII or EBCDIC numeric data. 
	 * Differs from Java's parseDouble or parseInt method in that unlike those methods, 
	 * the F informat treats input containing only spaces (or empty input) as blank value. 
	 * @param input the data to parse
	 * @param encoding the encoding
	 * @return a Double
	 */
	public static Double parse(byte[] input,Encoding encoding) {
		if(input == null || input.length == 0) return null;
		String s = null;
		try {
			// trim() strips both ends, so "  42 " reads as 42.0.
			s = new String(input,encoding.getCharsetName()).trim();
			
			// A '.' counts as a blank value
			if(s.equals("") || s.equals(".")) return null;
			
			// parseDouble also accepts text such as "NaN", "Infinity" or a trailing "d".
			Double result = Double.parseDouble(s);
			return result;
		} catch(UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		} catch(NumberFormatException nfe) {
			// The unchecked ParseException reports the trimmed text, not the raw bytes.
			throw new ParseException(String.format("%s is not a valid numeric value",s));
		}
	}


	/**
	 * Only numeric F or Z specs qualify, including nameless ones like "8." that default to F.
	 * Blank text is not screened here and throws from the parser.
	 */
	public static boolean canHandle(String informat) {
		if ((informat == null) || (informat.length() == 0))
			return false;
		FormatParser fp = new FormatParser(informat);
		if (!fp.isNumeric())
			return false;
		String baseName = fp.getName();
		return baseName.equals("F") || baseName.equals("Z");
	}

	/**
	 * Null, empty, blank or "." input means a missing value and yields null.
	 */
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
			// Text that is not a number yields NaN, so bad data stays separate from missing data,
			// which is null.
			result = Double.NaN;
		}
		return result;
	}
}

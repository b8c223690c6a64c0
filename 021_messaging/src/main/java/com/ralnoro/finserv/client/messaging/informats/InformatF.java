package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.UnsupportedEncodingException;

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
	
	
}

package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.UnsupportedEncodingException;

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
			// \s also matches tabs and line breaks, so all trailing whitespace goes, while leading
			// blanks stay, unlike trim().
			String output = rawString.replaceAll("\\s*$","");		// Trim trailing spaces
			// An all-blank column becomes null, the same as empty input.
			return output.equals("") ? null : output;
		} catch(UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
	}
}

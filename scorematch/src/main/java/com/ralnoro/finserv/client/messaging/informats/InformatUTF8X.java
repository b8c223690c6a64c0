package com.ralnoro.finserv.client.messaging.informats;

import java.io.UnsupportedEncodingException;

/**
 * Reads character data encoded as UTF-8.
 *
 */
public class InformatUTF8X {
	

	/**
	 * Reads character data encoded as UTF-8, trimming surrounding blanks.
	 */
	public static String parse(byte[] input) {
		if(input == null || input.length == 0) return null;
		try {
			// The charset is always UTF-8, whatever the message encoding. trim() drops leading
			// blanks too, unlike CHAR.
			String output = new String(input,"UTF-8").trim();
			return output.equals("") ? null : output;
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
	}

}

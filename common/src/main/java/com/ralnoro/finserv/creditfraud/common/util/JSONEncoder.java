package com.ralnoro.finserv.creditfraud.common.util;

import org.owasp.esapi.codecs.Codec;

public class JSONEncoder extends Codec {

	/**
	 * Besides alphanumerics, these characters pass through unescaped.
	 */
	private static final char[] IMMUNE_JSON = { ',', '.', '_' };
	
	private static final JSONEncoder _encoder;
	
	/**
	 * Private constructor to disable instantiation
	 */
	private JSONEncoder() {}
	
	/**
	 * Encodes the string for the JSON protocol
	 * 
	 * @param input The string to be encoded
	 * @return The JSON encoded version of the string
	 */
	public static final String encode(String input) {
		return _encoder.encode(IMMUNE_JSON, input);
	}
	
	static {
		_encoder = new JSONEncoder();
	}

	@Override
	public String encodeCharacter(char[] immune, Character c) {
		if ( containsCharacter( c, immune ) ) {
			return String.valueOf(c);
		}
		
		// Encode non-alpha chars
		String hex = Codec.getHexForNonAlphanumeric(c);
		// A null result means the character is alphanumeric and needs no escaping.
		if ( hex == null ) {
			return String.valueOf(c);
		}
		
		// Fetch the number to encode
		String temp = Integer.toHexString( c.charValue() );
		
		// Pad length to 4 
		String pad = "0000".substring(  temp.length() );
		
		return "\\u" + pad + temp.toUpperCase();
	}
}

package com.ralnoro.finserv.creditfraud.common.util;

import org.owasp.esapi.codecs.Codec;

/**
 * This is a JSON specific codec intended to be used with the
 * ESAPI Encoder class to properly encode strings that are injected into or from
 * "full JavaScript". Examples of "full JavaScript": the script tag itself and
 * the onload, onclick, etc., attributes of HTML elements.
 */
@SuppressWarnings("serial")
public class JSONEncoder extends Codec {
    /**
     * Besides alphanumerics, only comma, period and underscore pass through unescaped.
     */
    private static final char[] IMMUNE_JSON = { ',', '.', '_' };
    
    /**
	 * A singleton static Encoder object. Clients of this class can simply call
	 * the static methods on this class.
	 */
	private static final JSONEncoder _encoder = new JSONEncoder();

	private JSONEncoder() {
		;
	}

	/**
	 * Encodes the input for use in JSON / full JavaScript contexts.
	 * 
	 * @param input
     *            The input String
	 * @return input, encoded for JSON, or null if input is null
	 */
	public static final String encode(String input) {
        if (input == null) {
            return null;
        }
        // All calls share one instance, and each call passes the immune set explicitly.
        return _encoder.encode(IMMUNE_JSON, input);
	}

	/**
	 * Encodes a single character as a \\uXXXX escape unless it is immune
	 * or alphanumeric.
	 * 
	 * @param immune
	 * @param c
	 * @return String
	 */
	public String encodeCharacter(char[] immune, Character c) {
        if (containsCharacter(c, immune)) {
            return String.valueOf(c);
        }
        String hex = Codec.getHexForNonAlphanumeric(c);
        // Codec returns null for alphanumerics, which are kept as they are.
        if (hex == null) {
            return String.valueOf(c);
        }

		// Escape non-alphanumeric characters as four-digit unicode escapes
        String temp = Integer.toHexString(c);
        String pad = "0000".substring(temp.length());
        return "\\u" + pad + temp.toUpperCase();
	}
}

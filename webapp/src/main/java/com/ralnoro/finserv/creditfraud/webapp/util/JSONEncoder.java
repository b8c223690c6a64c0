package com.ralnoro.finserv.creditfraud.webapp.util;

import org.owasp.esapi.codecs.AbstractCharacterCodec;

/**
 * This class generates JSON compliant string producing unicode escape characters
 */

public class JSONEncoder extends AbstractCharacterCodec {

	// JSON field separator and substring terminators are predefined and should not be escaped.
	private static final char[] IMMUNE_JSON = { ',', '.', '_' }; //$NON-NLS-1$

	/** The _encoder. */
	private static final JSONEncoder _encoder = new JSONEncoder();

	private JSONEncoder() {
		super();
	}

	/**
	 * Encode data for use in JSON Output context.
	 * 
	 * @param input
	 *            the text to encode for JSON.
	 * @return input encoded for use in JSON.
	 */
	public static final String encode(String input) {
		if (input == null) {
			return null;
		}
		String output = _encoder.encode(IMMUNE_JSON, input);
		return output;
	}

	public String encodeCharacter(char[] immune, Character c) {
		if (containsCharacter(c, immune)) {
			return String.valueOf(c);
		}

		String hex = getHexForNonAlphanumeric(c);
		if (hex == null) {
			return String.valueOf(c);
		}

		String temp = Integer.toHexString(c);
		final String pad = "0000".substring(temp.length()); //$NON-NLS-1$
		return "\\u" + pad + temp.toUpperCase();
	}
}

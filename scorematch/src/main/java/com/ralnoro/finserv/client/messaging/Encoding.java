package com.ralnoro.finserv.client.messaging;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

/**
 * Three Dots uses a numeric "encoding", but that does not refer to character
 * encoding.  A numeric value of 0 (zero) in the Three Dots data stream is 
 * represented as ASCII 0x30, and as EBCDIC 0xF0.  A value of 3 in Three Dots
 * numeric fields is represented by 0x33 in ASCII and 0xF3 in EBCDIC.  In 
 * general, the encoding here refers to the "zone" bits of the bytes, and has
 * nothing to do with the translation of character values into letters.
 *
 */
public enum Encoding {

	/** Three Dots in ASCII mode */
	ASCII("ascii"),
	/** Three Dots in EBCDIC mode */
	EBCDIC("cp1047");

	private final String charsetName;
	private final byte  blank;

	private Encoding(String charsetName) {
		this.charsetName = charsetName;
		// The constructor has set charsetName on the line above, and getBytes needs it. The blank
		// byte therefore follows the mode: 0x20 in ASCII and 0x40 in cp1047.
		this.blank       = this.getBytes(" ")[0];
	}

	public final String getCharsetName() { return this.charsetName; }

	/**
	 * An unknown charset name is thrown as an unchecked RuntimeException. The constructor calls
	 * this method, so a bad name fails when the enum class is initialized.
	 */
	public final byte[] getBytes(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes(this.charsetName);
		} catch (UnsupportedEncodingException e) {
			String msg  = "''{0}'' is not a recognized character set name in this Java Virtual Machine";
			String detl = MessageFormat.format(msg, this.charsetName);
			throw new RuntimeException(detl);
		}
		return bytes;
	}

	public final byte getBlank() { return this.blank; }
	
	/**
	 * A missing numeric value uses the same all-blank fill as a missing character value.
	 */
	public final byte[] getNumericMissing(int width) {
		return getCharacterMissing(width);
	}
	
	/**
	 * A width of zero gives an empty array. A negative width throws NegativeArraySizeException.
	 */
	public final byte[] getCharacterMissing(int width) {
		byte   bytes[] = new byte[width];
		for (int i = 0 ; i < width ; i++) {
			bytes[i] = blank;
		}
		return bytes;
	}
}

package com.ralnoro.finserv.common.ags.data.sasinformat;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

/**
 * Encoding represents a character encoding that may be used in an AGS data file being read or written by the interface.
 */
public enum Encoding {
	/** ASCII character encoding */
	ASCII("ascii","A"), 
	/** EBCDIC (cp1047) character encoding */
	EBCDIC("cp1047","F"),
	/** UTF-8 character encoding */
	UTF8("UTF-8","U");

	private String charsetName;
	private String vxxEncoding;
	private byte blank;
	
	/**
	 * The blank byte is whatever a single space encodes to in this charset, and only its first
	 * byte is kept.
	 */
	Encoding(String charsetName, String vxxEncoding) {
		this.charsetName = charsetName;
		this.vxxEncoding = vxxEncoding;
		// blank depends on charsetName, so any change to charsetName must recompute it, as
		// setCharsetName does.
		this.blank = getBytes(" ")[0];
	}
	/**
	 * 
	 * @return the name of the Character Set as defined by the JVM
	 */
	public final String getCharsetName() {
		return this.charsetName;
	}
	
	public final String getVxxEncoding() {
		return vxxEncoding;
	}
	
	/**
	 * Change the value of the charsetName
	 * @param value the name of the charset
	 */
	public void setCharsetName(String value) {
		// Enum constants are JVM-wide singletons, so this changes the charset and blank for every
		// user of this constant.
		this.charsetName = value;
		this.blank = getBytes(" ")[0];
	}
	
	/**
	 * Convert a string to an array of bytes using the character encoding represented by this object.
	 * @param value the string value to convert
	 * @return byte array
	 */
	public final byte[] getBytes(String value) {
		try {
			return value.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			// MessageFormat treats doubled single quotes as a literal quote, so the charset name
			// appears quoted in the message.
			String template =  "''{0}'' is not a recognized character set name in this Java Virtual Machine";
			String message =  MessageFormat.format(template, this.charsetName);
			// This error will only be thrown if the required character encoding is not available in this JVM.
			throw new RuntimeException(message);
		}
	}
	/**
	 * Blank character for this encoding.
	 * @return a blank character for this encoding
	 */
	public final byte getBlank() { return blank; }
	
	/**
	 * Get the missing value representation for numeric data
	 * @param length the length of missing value field
	 * @return an array of blank bytes
	 */
	public final byte[] getNumericMissing(int length) {
		return getCharacterMissing(length);
	}

	/**
	 * Get the missing value for a character string
	 * @param length the length of missing value field
	 * @return an array of blank bytes
	 */
	public final byte[] getCharacterMissing(int length) {
		// A length of 0 gives an empty array.
		byte[] result = new byte[length];
		for (int i=0; i<length; i++) {
			result[i] = blank;
		}
		return result;
	}
	
	/**
	 * Get an Encoding object from its label. Unknown or null labels map to EBCDIC.
	 * @param name the name of the label
	 * @return the Encoding object associated with the label
	 */
	public final static Encoding withLabel(String name) {
		// Labels match ignoring case, so "a" and "A" both select ASCII.
		if (name != null && name.equalsIgnoreCase(ASCII.vxxEncoding)) {
			return ASCII;
		}
		else if (name != null && name.equalsIgnoreCase(UTF8.vxxEncoding)){
			return UTF8;
		}
		else {
			return EBCDIC;
		}
	}

}

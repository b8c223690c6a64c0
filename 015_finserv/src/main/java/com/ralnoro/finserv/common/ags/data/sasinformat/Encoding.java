/*
 * Pairs each supported character set with its one-letter VXX label and encodes text, including the
 * blank byte used to fill missing values. The blank is cached when the constant is built and
 * recomputed whenever the charset name changes.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

/**
 * The two supported AGS/SAS character set encodings.
 * 
 */
public enum Encoding {
	
	ASCII("ascii", "A"), EBCDIC("cp1047", "F");

	private String charsetName;
	private String vxxEncoding;
	private byte blank;
	
	Encoding(String charsetName, String vxxEncoding) {
		this.charsetName=charsetName;
		this.vxxEncoding=vxxEncoding;
		blank=getBytes(" ")[0];
	}
	
	public final String getCharsetName() {
		return charsetName;
	}
	
	public final String getVxxEncoding() {
		return vxxEncoding;
	}
	
	/**
	 * Enum constants are single shared instances, so this change reaches every user of the
	 * constant in the JVM.
	 */
	public void setCharsetName(String charsetName) {
		this.charsetName=charsetName;
		blank=getBytes(" ")[0];
	}
	
	public final byte[] getBytes(String s) {
		try {
			return s.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			final String template="''{0}'' is not a recognized character set name in this Java Virtual Machine";
			final String message=MessageFormat.format(template, charsetName);
			throw new RuntimeException(message);
		}
	}
	
	public final byte getBlank() {
		return blank;
	}
	
	/**
	 * Numeric and character missing values are both width copies of the blank byte. A negative
	 * width throws NegativeArraySizeException.
	 */
	public final byte[] getNumericMissing(int width) {
		return getCharacterMissing(width);
	}
	
	public final byte[] getCharacterMissing(int width) {
		byte bytes[] = new byte[width];
		for(int i=0; i<width; i++) {
			bytes[i]=blank;
		}
		return bytes;
	}
	
	/**
	 * Matches a string against the provided SAS VXX representation of an Encoding
	 * @param label The label (A|F) to match
	 * @return ASCII or EBCDIC Encoding
	 */
	public static final Encoding withLabel(String label) {
		// Any label other than A, ignoring case, falls through to EBCDIC, unknown labels included.
		if (label.equalsIgnoreCase(ASCII.getVxxEncoding())) {
			return ASCII;
		} else {
			return EBCDIC;
		}
	}

}

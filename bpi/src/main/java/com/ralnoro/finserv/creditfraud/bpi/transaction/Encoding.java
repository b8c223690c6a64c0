/*
 * Names the two character sets that transaction files can use and converts between their bytes and
 * Java strings.
 */
package com.ralnoro.finserv.creditfraud.bpi.transaction;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public enum Encoding {
	EBCDIC("IBM1047"),
	ASCII ("US-ASCII");
	
	private static final Logger log =
	 Logger.getLogger(Encoding.class);

	private String charSetName;


	Encoding(String charSetName) {
		this.charSetName = charSetName;
	}


	public String getCharSetName() {
		return charSetName;
	}


	/**
	 * Returns an empty string if the JVM does not support charSetName.
	 */
	public String toString(byte[] buffer) {
		String s = "";
		try {
            s=new String(buffer, charSetName);
        } catch (UnsupportedEncodingException e) {
		    // This should not happen because the charSetName is not user-defined
		    log.warn(charSetName + " is not a recognized character set name");
		}
		return s;
	}


	/**
	 * If encoding fails, the zero-filled array of s.length() bytes is returned instead of the
	 * encoded bytes.
	 */
	public byte[] toByteArray(String s) {
		int n = s.length();
		byte[] buffer = new byte[n];
		try {
            buffer=s.getBytes(charSetName);
        } catch (UnsupportedEncodingException e) {
		    // This should not happen because the charSetName is not user-defined
		    log.warn(charSetName + " is not a recognized character set name");
		}
		return buffer;
	}
}

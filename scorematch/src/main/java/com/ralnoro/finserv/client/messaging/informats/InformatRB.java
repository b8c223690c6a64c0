package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

/**
 * Reads both normalized IEEE and IBM S/370 real binary (floating-point) numbers and converts them to floating-point 
 * numbers. 
 * <b>Note:</b> informat name is "RB" not "BR"
 *
 */
public class InformatRB {
	
	/**
	 * Parses a byte[] into a Double. If Encoding is ASCII, parse as IEEE, if EBCDIC parse as IBM S/370 floating point.
	 * @param input the data to parse
	 * @param encoding the ASCII or EBCDIC Encoding constant
	 * @return a Double
	 */
	public static Double parse(byte[] input,Encoding encoding) {
		Double result = null;
		// The Encoding chooses a binary layout here, not a character set: ASCII means big-endian
		// IEEE, EBCDIC means S/370 hex float. Both need exactly 8 bytes.
		switch (encoding) {
			case ASCII:
				result = InformatIEEE.parse(input);
				break;
			case EBCDIC:
				result = InformatS370FRB.parse(input);
				break;
			default:
				// Any other Encoding constant is rejected, even when input is null.
				throw new RuntimeException("Encoding must be either ASCII or EBCDIC");
		}
		return result;
	}
}

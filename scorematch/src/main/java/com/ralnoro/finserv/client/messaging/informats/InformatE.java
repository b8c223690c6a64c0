package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

/**
 * 
 * Reads data values that might contain an exponent. This informat reads standard numeric data or scientific notation data 
 * the same way as the F informat.
 *
 */
public class InformatE {

	/**
	 * Parses the input from the specified Encoding.
	 * @return a Double
	 */
	public static Double parse(byte[] input, Encoding encoding) {
		// Double.parseDouble already accepts forms such as "1.5E3", so no separate exponent
		// handling is needed.
		return InformatF.parse(input,encoding);
	}
}

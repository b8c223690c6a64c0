package com.ralnoro.finserv.client.messaging.informats;

import java.nio.ByteBuffer;

/**
 * Reads IEEE floating-point numbers.
 *
 */
public class InformatIEEE {
	
	/**
	 * Parses an IEEE byte[].
	 * @param input a byte[] IEEE numeric value
	 * @return a java Double corresponding to the byte[]
	 */
	public static Double parse(byte[] input) {
		// Only null gives null. Any length other than 8, including 0, throws.
		if(input == null) return null;
		
		if(input.length != 8) {
			throw new RuntimeException(String.format("Input length is %d; only length 8 is supported",input.length));
		}
		
		// ByteBuffer defaults to big-endian, so input[0] holds the sign and the high exponent
		// bits.
		ByteBuffer bb = ByteBuffer.wrap(input);
		Double value = bb.getDouble();
		return value;
	}
}

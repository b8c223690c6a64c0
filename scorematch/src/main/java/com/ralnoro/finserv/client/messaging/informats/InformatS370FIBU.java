package com.ralnoro.finserv.client.messaging.informats;

/**
 * Reads unsigned integer binary (fixed-point) values in IBM S/370 format. Note that since Java has no
 * unsigned byte type, the method signature in this class uses byte[] arrays.
 *
 */
public class InformatS370FIBU {
	
	/**
	 * Parses a byte[] into a java Double type
	 * @param input the input to parse
	 * @return a Double containing the value
	 */
	public static Double parse(byte[] input) {
		if(input == null) return null;
		int width = input.length;
		switch(width) {
			case 1:
			case 2:
			case 4:
			case 8:
				break;
			default:
				throw new RuntimeException(String.format("Array length is %d. Only 1, 2, 4, and 8 are supported",width));
		}
		
		// A double keeps 8-byte values above Long.MAX_VALUE positive. Past 2^53 the result is
		// rounded.
		double value = 0;
		for(int i=0; i<width; i++) {
			value = value * 256;
			// & 0xFF undoes sign extension, so byte 0xFF adds 255, not -1.
			value = value + ((int) input[i] & 0xFF);
		}
		
		return value;
	}
}

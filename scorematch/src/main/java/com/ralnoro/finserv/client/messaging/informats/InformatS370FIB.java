package com.ralnoro.finserv.client.messaging.informats;

/**
 * Reads signed integer binary (fixed-point) values in IBM S/370 format. 
 *
 */
public class InformatS370FIB {
		
	/**
	 * Parses a byte[] as if it were an integer per IBM S/370 signed integer format.
	 * @param input the data to parse
	 * @return a Double representing the value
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
		// The bytes are big-endian, so the sign is the top bit of the first byte.
		boolean isNegative = (input[0] & 0x80) != 0;
		byte[] newBytes = new byte[width];
		for (int i=0; i<width; i++) {
			newBytes[i] = input[i];
		}
		
		// Two's complement: invert the bits, then add one after assembling the value
		if(isNegative) {
			for (int i=0; i<width; i++) {
				newBytes[i] = (byte) ((int) newBytes[i] ^ 0xFFFFFFFF);
			}
		}
	
		// Width 8 with 0x80 followed by zeros wraps to Long.MIN_VALUE, and negating leaves it
		// there.
		long value = 0;
		for (int i=0; i<width; i++) {
			value = value << 8;
			value = value + (newBytes[i] & 0xFF);
		}
		// Inverting gives -value-1, so adding one and negating restores it: 0xFF inverts to 0,
		// then 1, then -1.
		if(isNegative) {
			value += 1;
			value = -value;
		}
		return new Double(value);
	}
}

package com.ralnoro.finserv.client.messaging.informats;

/**
 * Reads real binary (floating-point) values in IBM S/370 format. 
 *
 */
public class InformatS370FRB {
	
	/**
	 * Parses a byte[] into a Double as if it were an IBM S/370 real binary floating point number.
	 * @param input the data to parse
	 * @return a Double representing the value
	 */
	public static Double parse(byte[] input) {
		if(input == null) return null;
		
		if(input.length != 8) {
			throw new RuntimeException(String.format("Array is %d bytes in length, but 8 bytes is the only supported width.",input.length));
		}
		
		// First byte holds the sign bit and a base-16 exponent biased by 64
		boolean wasNegative = input[0] < 0 ? true : false;
		// After removing the bias of 64 the exponent ranges from -64 to 63.
		int exponent = (input[0] & 0x7F) - 64;
		
		long mant1 = (long) (input[1] & 0xFF) << 48;
		long mant2 = (long) (input[2] & 0xFF) << 40;
		long mant3 = (long) (input[3] & 0xFF) << 32;
		long mant4 = (long) (input[4] & 0xFF) << 24;
		long mant5 = (long) (input[5] & 0xFF) << 16;
		long mant6 = (long) (input[6] & 0xFF) << 8;
		long mant7 = (long) (input[7] & 0xFF);
		long mantissa = mant1 + mant2 + mant3 + mant4 + mant5 + mant6 + mant7;
		// Bytes 1 to 7 form a 56-bit fraction in [0,1). For example 0x41 0x10 then zeros gives
		// 1/16 times 16^1 = 1.0.
		final double denominator = (double) (1L << 56);
		double dValue = mantissa / denominator;
		
		Double result = null;
		// A zero fraction reads as 0.0 only when all bytes are zero. With a sign or a non-zero
		// exponent it becomes NaN.
		if(dValue == 0 && (wasNegative || exponent != -64)) {
			result = Double.NaN;
		} else if(dValue == 0 && exponent == -64 && !wasNegative) {
			result = new Double(0.0);
		} else {
			// Unnormalized fractions are scaled the same way as normalized ones.
			result = new Double(dValue * Math.pow((double) 16, exponent));
			if(wasNegative)
				result = new Double(-result.doubleValue());
		}

		return result;
	}
	
}

/*
 * Reads one 8-byte IBM System/370 hexadecimal float from the buffer and returns it as a Double.
 */
package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;

public class InformatS370FRB extends SASInformat{
	public InformatS370FRB(){
		
	}

	// IBM System/370 hexadecimal floating point: sign bit, 7-bit excess-64 base-16 exponent, 56-bit fraction
	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		// Any length other than 8 throws before a byte is read, so the buffer position is left
		// unchanged.
		if (fieldDef.getLength().intValue()!=8){
			throw new SASParsingException("Invalid length for field " + fieldDef.getName() + ": " + fieldDef.getLength());
		}
		byte[] bytes = new byte[8];
		transaction.get(bytes);
		boolean wasNegative = (bytes[0] < 0);
		// Masking drops the sign bit and subtracting 64 removes the bias, so 0x41 gives exponent
		// 1.
		int exponent = (bytes[0] & 0x7F) - 64;
		double fraction = (((long)(bytes[1] & 0xFF)) << 48) + (((long)(bytes[2] & 0xFF)) << 40) + (((long)(bytes[3] & 0xFF)) << 32)
		    + (((long)(bytes[4] & 0xFF)) << 24) + (((long)(bytes[5] & 0xFF)) << 16) + (((long)(bytes[6] & 0xFF)) << 8) + (bytes[7] & 0xFF);
		// Scales the 56-bit integer into [0, 1).
		fraction /= 1L << 56;
		Double result = null;
		// A zero fraction is 0.0 only when byte 0 is also zero; any other sign or exponent yields
		// NaN.
		if (fraction == 0.0) {
		    if (!wasNegative && exponent == -64) {
		    	result = new Double(0.0);
		    } else {
		    	result = Double.NaN;
		    }
		} else {
			// For example, bytes 41 10 00… give 1/16 × 16¹ = 1.0.
			result = new Double(fraction * Math.pow(16, exponent));
			if (wasNegative)
						result = new Double(-result);
		}

		return result;
	}
};

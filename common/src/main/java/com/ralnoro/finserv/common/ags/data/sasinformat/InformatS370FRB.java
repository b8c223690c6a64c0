/*
 * Decodes an eight-byte IBM hexadecimal floating-point field into a Double. It returns null for
 * the NaN patterns and throws for any other field length.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;

public class InformatS370FRB extends SASInformat {
	
	// parser for the S370FRB format of informat. length must be 8
	@Override
	public Object parseField(ByteBuffer vxxData, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		if (fieldDef.getLength().intValue() == 8) {
			byte[] buf = new byte[8];
			vxxData.get(buf);
			boolean isNeg = (buf[0] < 0);
			// The top bit is the sign and the low seven bits are an excess-64 power of sixteen; a
			// first byte of 0x41 gives exponent 1.
			int exponent = (buf[0] & 0x7F) - 64;
			long mantissa = (long) (buf[1] & 0xFF) << 48;
			mantissa += (long) (buf[2] & 0xFF) << 40;
			mantissa += (long) (buf[3] & 0xFF) << 32;
			mantissa += (long) (buf[4] & 0xFF) << 24;
			mantissa += (long) (buf[5] & 0xFF) << 16;
			mantissa += (long) (buf[6] & 0xFF) << 8;
			mantissa += (long) (buf[7] & 0xFF);
			// The 56-bit mantissa is scaled into [0,1). With exponent 1 and a second byte of 0x10
			// (rest zero), the fraction is 1/16 and the value is 1/16 * 16 = 1.0.
			double frac = (double) mantissa / (double) (1L << 56);
			Double r = null;
			if (frac == 0.0 && (isNeg || exponent != -64)) {
				r = Double.NaN;
			} else if (frac == 0.0 && exponent == -64 && ! isNeg) {
				r = new Double(0.0);
			} else {
				r = new Double(frac * Math.pow(16.0, exponent));
				if (isNeg) {
					r = new Double(-r);
				}
			}
	
			if (r.isNaN()) {
				return null;
			} else {
				return r;
			}
		}
		else {
			throw new SASParsingException("Invalid length for field " + fieldDef.getName() + ": " + fieldDef.getLength());
		}
		
	}

}

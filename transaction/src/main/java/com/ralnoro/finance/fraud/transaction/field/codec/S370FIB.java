/*
 * Reads and writes signed big-endian binary integers of w bytes, and maps text, double and
 * millisecond-time access onto decodeLong and encodeLong. Doubles are rounded to whole numbers on
 * write, and times are scaled by 1000 around a fixed offset, so the two time methods undo each
 * other for values that fit.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;

import java.util.Arrays;

/**
 * S370 Fixed integer Binary, as well as the Unsigned variety
 */
public class S370FIB extends S370 {

	S370FIB( final int w, final int d ) {
		super( FieldCodec.Type.Numeric, w, d );
		assert d == 0;
	}

	@Override
	public void decodeTrim( final StringBuilder sb, final int offset, byte[] buf, Encoding encoding ) {
		sb.append( decodeLong( offset, buf, encoding ) );
	}

	@Override
	public long decodeMilliTime( final int offset, final byte[] buf, Encoding encoding ) {
		// Divides by 1000 before removing the offset, which drops any remainder; encodeMilliTime
		// adds the offset back and then multiplies.
		long x = decodeLong( offset, buf, encoding );
		return x / 1000 - 315_619_200_000L;
	}

	@Override
	public void encodeMilliTime( final long milliTime, final int offset, final byte[] buf, Encoding encoding ) {
		long millis = milliTime + 315_619_200_000L;
		encodeLong( millis * 1000, offset, buf, encoding );
	}

	@Override
	public long decodeLong( final int offset, final byte[] buf, final Encoding encoding ) {
		// The top bit of the first byte is the sign. For negatives each byte is inverted, then 1
		// is added and the sum negated: with w=2, bytes FF FE invert to 00 01, which gives -2.
		final boolean isNegative = (buf[offset] & 0x80) != 0;
		long val = 0L;
		final int endIndex = offset + w;
		for ( int index = offset; index < endIndex; index++ ) {
			val <<= 8;
			byte curByte = buf[index];
			if ( isNegative ) {
				curByte ^= 0xFFFFFFFF;
			}
			val += curByte & 0xFF;
		}

		if ( isNegative ) {
			val += 1L;
			val = -val;
		}
		return val;
	}

	/**
	 * Big Endian Signed encoding into buffer
	 * @param val the value to encode
	 * @param offset the starting position
	 * @param buf the buffer to write to
	 */
	@Override
	public void encodeLong( final long val, final int offset, final byte[] buf, Encoding encoding ) {
		long v = val;
		int p = offset + w;
		for ( int i = 0; i < w; i++ ) {
			// Fills from the last byte backwards, so the lowest byte lands at offset+w-1; bits
			// above the low w bytes are dropped.
			buf[--p] = (byte) (v & 0xFFL);
			v >>= 8;
		}
	}

	@Override
	public double decodeDouble( final int offset, final byte[] buf, Encoding encoding ) {
		final long v = decodeLong( offset, buf, encoding );
		assert (double) v == v : v;
		return v;
	}

	@Override
	public void encodeDouble( final double value, final int offset, final byte[] buf, Encoding encoding ) {
		final long longVal;
		if ( Double.isNaN( value ) ) {
			longVal = 0;
		} else {
			// Math.round rounds halves upward, so 2.5 writes 3 and -2.5 writes -2, while NaN
			// writes 0.
			longVal = Math.round( value );
		}
		encodeLong( longVal, offset, buf, encoding );
	}

	@Override
	public void initialize( int offset, byte[] buf, Encoding encoding ) {
		Arrays.fill( buf, offset, offset + w, (byte) 0 );
	}

	@Override
	public boolean isValid( int offset, byte[] buf, final Encoding encoding, ValidationContext ctx ) {
		return isMissing( offset, buf, encoding) || isValidLong( offset, buf, encoding );
	}
}

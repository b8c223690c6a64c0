package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.Missing;

import java.util.Arrays;

/**
 * 8F, systems 370 Form Real Binary
 */
public final class S370FRB extends S370 {

	/*
	 * bit 0 is the sign (0=+, 1=-)
	 * bits 1-7 exponent
	 * bits 8-63 are the mantissa
	 *
	 * Formula: (-1 if bit 0 is set) x 16 (to the power of byte 0 & 0x7F - 64) x Mantissa
	 *
	 */
	private static final double POSTIVE_BIG = 7.2370056E75;
	/**
	 * encodeDouble writes the missing pattern for nonzero magnitudes above POSTIVE_BIG or below
	 * POSITIVE_SMALL.
	 */
	private static final double POSITIVE_SMALL = 5.398e-79;
	/**
	 * The MACBIG and MACSMALL patterns are written when the hex exponent falls outside -64..63.
	 */
	private static final byte[] NEGATIVE_MACBIG = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] POSITIVE_MACBIG = { (byte) 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] MISSING_RESULT = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte[] NEGATIVE_MACSMALL = { (byte) 0x80, 16, 0, 0, 0, 0, 0, 0 };
	private static final byte[] POSTIVE_MACSMALL = { 0, 16, 0, 0, 0, 0, 0, 0 };

	public S370FRB() {
		this( 8, 0 );
	}

	public S370FRB( final int w, final int d ) {
		super( FieldCodec.Type.Float, w, d );
		// Only 8 bytes are supported, and decodeDouble always reads offset to offset + 7.
		assert w == 8 : w;
	}

	@Override
	protected void encodeText0( CharSequence val, final int offset, final byte[] buf, Encoding encoding ) {
		encodeDouble( val, offset, buf, encoding );
	}

	@Override
	public double decodeDouble( final int offset, final byte[] buf, Encoding encoding ) {
		byte b = buf[offset];
		// Bytes 1..7 form a 56-bit fraction, scaled by 16^14 (2^56) below to a value below 1.
		double rv = ((long) (buf[1 + offset] & 0xFF) << 48) + ((long) (buf[2 + offset] & 0xFF) << 40) + ((long) (buf[3 + offset] & 0xFF) << 32) + ((long) (buf[4 + offset] & 0xFF) << 24) + ((long) (buf[5 + offset] &
				0xFF) << 16) + ((long) (buf[6 + offset] & 0xFF) << 8) + (buf[7 + offset] & 0xFF);

		rv /= 72057594037927936.0; // 16 to the power 14

		boolean neg = b < 0;
		int exp = (b & 0x7F) - 64;
		// A zero fraction is 0 only when byte 0 is 0x00; any other sign or exponent, such as the
		// 0x80 missing pattern, decodes to Missing.doubleValue.
		if ( rv == 0D )
			return exp == -64 && !neg ? 0 : Missing.doubleValue;
		if ( neg )
			rv = -rv;

		// For bytes 41 10 00 00 00 00 00 00 the fraction is 1/16 and the exponent is 65 - 64 = 1,
		// giving 1.0.
		return rv * Math.pow( 16, exp );
	}

	/**
	 * Setup the input to a Not a Number state.
	 *
	 * @param buf to write to
	 * @param position starting position
	 */
	private static void nan( final byte[] buf, final int position ) {
		System.arraycopy( MISSING_RESULT, 0, buf, position, 8 );
	}

	private static boolean outOfRange( final double d ) {
		final double abs = Math.abs( d );
		return abs > POSTIVE_BIG || abs < POSITIVE_SMALL;
	}

	private static void zero( final byte[] buf, final int position ) {
		Arrays.fill( buf, position, position + 8, (byte) 0 );
	}

	/**
	 * Write a double into an 8 byte hexadecimal float.
	 * 8F Systems 370 Floating Point - S370FRB
	 *
	 * @param value double.
	 * @param p Position in buffer.
	 * @param buf Target buffer.
	 */
	@Override
	public void encodeDouble( final double value, final int p, final byte[] buf, Encoding encoding ) {
		// This test must stay ahead of outOfRange, which would otherwise write 0 as missing; -0.0
		// also compares equal and becomes all zeros.
		if ( value == 0d ) {
			zero( buf, p );
			return;
		}

		if ( Double.isNaN( value ) || outOfRange( value ) ) {
			nan( buf, p );
			return;
		}

		long rawExpAndMantissa = Double.doubleToRawLongBits( value );
		// The +1 makes the mantissa, with its implied bit, read as a fraction 0.1xxx times 2^exp.
		long exp = ((rawExpAndMantissa & 0x7FF0_0000_0000_0000L) >>> 52) - 1023L + 1L;
		long mantissa = rawExpAndMantissa & 0x000F_FFFF_FFFF_FFFFL;

		// implied leading bit
		mantissa = mantissa | 0x0010_0000_0000_0000L;

		// adjust exponent to be multiple of 4
		final long expRoundAmount = 4L - Math.floorMod( exp, 4L );
		// For 1.0 exp is 1, so 3 is added to reach 4 and the mantissa shifts right by 3.
		if ( expRoundAmount != 4L ) {
			exp += expRoundAmount;
			mantissa >>>= expRoundAmount;
		}

		// improving precision when the leading hex digit is 0
		if ( (mantissa & 0x001E_0000_0000_0000L) == 0L ) {
			mantissa <<= 4;
			exp -= 4L;
		}

		// The binary exponent is now a multiple of 4, so dividing gives the hex exponent; 1.0
		// gives 1, stored as 65 (0x41) with fraction byte 0x10.
		exp /= 4L;

		if ( exp > 63L ) {
			if ( value > 0d ) {
				// too large
				System.arraycopy( POSITIVE_MACBIG, 0, buf, p, 8 );
				return;
			} else {
				System.arraycopy( NEGATIVE_MACBIG, 0, buf, p, 8 );
				return;
			}
		}

		if ( exp < -64L ) {
			if ( value > 0d ) {
				// too Small
				System.arraycopy( POSTIVE_MACSMALL, 0, buf, p, 8 );
				return;
			} else {
				System.arraycopy( NEGATIVE_MACSMALL, 0, buf, p, 8 );
				return;
			}
		}

		// put the exponent and fraction into rawExpAndMantissa
		rawExpAndMantissa = ((exp + 64L) << 56) | (mantissa << 3);
		// The sign goes in separately, so negative values share the bit pattern of their
		// magnitude.
		if ( value < 0d )
			rawExpAndMantissa = rawExpAndMantissa | 0x8000_0000_0000_0000L;
		// Writes w bytes, which the constructor limits to 8.
		Bytes.putLong( buf, p, rawExpAndMantissa, w );
	}

	@Override
	public void initialize( int offset, byte[] buffer, Encoding encoding ) {
		encodeDouble( Missing.doubleValue, offset, buffer, encoding );
	}

}

package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;

/**
 * Parse a 370 floating point real binary
 */
public class InformatS370FRB extends SASInformat
{
	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SASInformat#parseField(java.nio.ByteBuffer,
	 * com.ralnoro.finserv.creditfraud.metadata.FieldDefinition, com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding)
	 */
	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException
	{
		// Only the 8-byte form is handled; other lengths throw before reading, leaving the
		// position unchanged.
		if (fieldDef.getLength() != 8)
		{
			throw new SASParsingException("Invalid length for field " + fieldDef.getName() + ": " + fieldDef.getLength());
		}
		byte[] longval = new byte[8];
		transaction.get(longval);
		boolean negative = (longval[0] < 0);

		// The low 7 bits are a base-16 exponent biased by 64.
		int exponent = longval[0] & 0x7f;
		exponent -= 64;

		// The other 7 bytes are a 56-bit mantissa, divided below by 2^56: bytes 41 10 00 00 00 00
		// 00 00 give 1/16 times 16, which is 1.0.
		long mantissa = ((long) (longval[1] & 0xff) << 48) + ((long) (longval[2] & 0xff) << 40) + ((long) (longval[3] & 0xff) << 32)
				+ ((long) (longval[4] & 0xff) << 24) + ((long) (longval[5] & 0xff) << 16) + ((long) (longval[6] & 0xff) << 8)
				+ (long) (longval[7] & 0xff);

		// Normalize mantissa (14 hex digits) to be a fraction between 0 and 1 in double format
		double mantissaAsDouble = mantissa / 7.205759403792794E16;

		Double dbl = null;
		if (mantissaAsDouble == 0D && (negative || exponent != -64))
		{
			// A zero with negative sign or non-zero exponent is NaN (missing)
			dbl = Double.NaN;
		} else if (mantissaAsDouble == 0D && exponent == -64 && !negative)
		{
			// Zero mantissa with positive sign and zero exponent is zero
			dbl = new Double(0D);
		} else
		{
			// Exponent is always base 16
			dbl = new Double(mantissaAsDouble * Math.pow(16D, exponent));
			if (negative)
			{
				dbl = new Double(-dbl.doubleValue());
			}
		}

		if (dbl.isNaN())
		{
			return null;
		}
		return dbl;

	}
}

/*
 * Base codec for values stored as text of width w in a given Encoding: encodeText length-checks
 * and writes the characters, decodeTrim returns them without trailing blanks, and numbers are
 * parsed from the trimmed text. Fields start blank-filled, and conversion goes through text, so
 * any target codec receives the decoded string.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.util.Missing;

import java.util.Arrays;

/**
 * Abstract superclass for fields stored in text form.
 *
 */
public abstract class CharacterFieldCodec extends FieldCodec
{
	
	/**
	 * Writes exactly len digits right-justified, padding on the left with the zeroFill byte
	 * itself; high digits that do not fit are dropped, e.g. with zeroFill '0', 42 and len 4 give
	 * 0042, and 12345 with len 3 gives 345.
	 */
	protected static void encode(int value, byte zeroFill, byte[] buffer, int offset, int len) 
	{
		int v = value;
    	int p = offset+len-1;
    	while(p >= offset)
    	{
    		int digit = v % 10;
    		buffer[p--] = (byte)(zeroFill + digit);
    		v/=10;
    	}
	} //encode()
	

	protected void encodeText0(CharSequence value, int offset, byte[] buf, Encoding encoding)
	{
		encoding.encoder.encode(value, buf, offset, w);
	}

	@Override
	public void encodeText(CharSequence value, int offset, byte[] buf, Encoding encoding)
	{
		int len = value.length();
		// Width counts characters, not encoded bytes; e.g. w 4 accepts "ABCD" and rejects "ABCDE".
		if (len > w)
			throw new FieldCodecException("'" + value + "' is too long for " + this);
		
		encodeText0(value, offset, buf, encoding);
		return;
	} // encodeText()
	
	
	protected CharacterFieldCodec(int w, Type type)
	{
		super(w, type);
	}
	

	@Override
	public final void convert(FieldCodec targetCodec, int offset, byte[] buf, Encoding encoding)
	{
		// Decoded and re-encoded at the same offset and buffer, so the target codec replaces this
		// text in place.
		StringBuilder sb = FieldCodec.stringBuilder.get();
		decodeTrim(sb, offset, buf, encoding);
		targetCodec.encodeText(sb, offset, buf, encoding);
	} // convert()

	
	@Override
	public final double decodeDouble(int offset, byte[] buf, Encoding encoding)
	{
		// A missing value yields Missing.doubleValue, but throwIfNull first raises for a null
		// buffer.
		if (isMissing(offset, buf, encoding))
		{
			throwIfNull(buf);
			return Missing.doubleValue;
		}
		
		StringBuilder sb = FieldCodec.stringBuilder.get();
		encoding.decoder.decodeTrim(sb, buf, offset, w);
		
		// skip leading zeros before parsing
		CharSequence s = sb;
		int e = sb.length();
		// Example: "007.5" skips two zeros and parses "7.5"; a sign is not a zero, so "-05" is
		// parsed as is.
		for (int i = 0; i < e; i++)
		{
			char ch = sb.charAt(i);
			if (ch == '0')
				continue;
			else
			{
				if (i != 0)
					s = sb.substring(i);
				return Double.parseDouble(s.toString());
			}
		}
		
		return 0D; // empty or all zeros
			
		
	} // decodeDouble()
	
	@Override
	public long decodeLong(int offset, byte[] buf, Encoding encoding)
	{
		StringBuilder sb = FieldCodec.stringBuilder.get();
		encoding.decoder.decodeTrim(sb, buf, offset, w);
		
		long rv = 0L;
		boolean negative = false;
		
		int d = 0;
		int c;
		int ce = sb.length();
		// A leading + or - sets d to 1 to mark where digits begin; a '.' is accepted only as the
		// last character and not right after the sign, e.g. "-12." gives -12, while "1.5" and "-."
		// throw. Empty text or a lone sign gives 0.
		for (c = 0; c < ce; c++)
		{
			char ch = sb.charAt(c);
			
			if (c == 0)
			{
				if (ch == '+')
				{
					d = 1;
					continue;
				}
				else if (ch == '-')
				{
					d = 1;
					negative = true;
					continue;
				}
			}
			if (ch < '0' || ch > '9')
			{
				if (!(ch == '.' && c != d && c == ce - 1))
					throw numberFormat(sb, c);
				else
					break;
			}
			rv *= 10;
			rv += (ch - '0');
		}
		
		return negative ? -rv : rv;
	} // decodeLong()
	

	
	@Override
	public void decodeTrim(StringBuilder sb, int offset, byte[] buf, Encoding encoding)
	{
		encoding.decodeTrimTrailing(sb, buf, offset, w);
	} // decodeTrim()
	
	/**
	 * Writes the digits of val from the right end of the len bytes at offset, puts a dash before a
	 * negative number, and returns the index of the leftmost byte written; bytes left of it are
	 * untouched. Example: -42 with offset 0 and len 4 writes '4' and '2' at 2 and 3, a dash at 1,
	 * and returns 1. It throws when the digits or the dash do not fit.
	 */
	protected int encodeDecimalDigitsRightJustified(long val, byte[] buf, int offset, int len, Encoding encoding)
	{
		long x = val;
		final int zero = encoding.zero;
		int i = offset + len;
		while (--i >= offset)
		{
			// x % 10 is negative for negative x, hence Math.abs.
			buf[i] = (byte) (zero + (int) Math.abs(x % 10));
			x = x / 10;
			
			if (x == 0)
			{
				if (val >= 0)
					return i;
				
				if (--i >= offset)
				{
					buf[i] = encoding.dash;
					return i;
				}
				
				throw new NumberFormatException(this, Long.toString(val));
			}
				
		}
		
		throw new NumberFormatException(this, Long.toString(val));
	} // encodeDecimalDigitsRightJustified()
	

	@Override
    public void initialize(int offset, byte[] buf, Encoding encoding)
    {
		// Blank-filling is the initial state for text fields of every width.
		Arrays.fill(buf, offset, offset + w, encoding.space);
    } // initialize()
    

} // class

/*
 * Codec for raw byte fields of w bytes shown as hexadecimal text: decodeTrim prints the bytes as
 * hex digits, and encodeText packs hex digits back into bytes through the valuesByChar lookup
 * table. Only a null buffer counts as missing and every content is valid, while all numeric and
 * conversion operations go through unsupported.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;

import java.util.Arrays;

public final class Bits extends FieldCodec
{
	/**
	 * Indexed by char value; entries for characters other than hex digits stay 0, so encodeText
	 * treats them as the digit 0.
	 */
	private static final byte[] valuesByChar;
	
	static
	{
		//
		// Maps the hex digit characters 0-9, a-f and A-F to their values.
		//
		int digitBase = '0';
		valuesByChar = new byte[Character.MAX_VALUE];
		for(int i = '0'; i <= '9'; i++)
			valuesByChar[i] = (byte)((i - digitBase));	
		
		int charBase = 'a';
		for(int i = 'a'; i <= 'f'; i++)
			valuesByChar[i] = (byte)((i - charBase) + 0xa);
		
		charBase = 'A';
		for(int i = 'A'; i <= 'F'; i++)
			valuesByChar[i] = (byte)((i - charBase) + 0xa);
		
	}
	
	Bits(int w)
	{
		super(w, Type.Bits);
		assert w > 0;
	} // ctor
	
	@Override
	public void initialize(int offset, byte[] buf, Encoding encoding)
	{
		Arrays.fill(buf, offset,  offset + w,  (byte)0);
	}
	
	@Override
	public boolean isMissing(int offset, byte[] bytes, Encoding encoding)
	{
		// A buffer of all zero bytes, as written by initialize, still counts as a present value.
		return bytes == null; 
	}
	
	@Override
    public boolean isValid(int offset, byte[] buf, Encoding encoding, ValidationContext ctx)
    {
		return true;
    } // isValid()
    

	@Override
	public void decodeTrim(StringBuilder sb, int offset, byte[] buf, Encoding encoding)
	{
		FieldCodec.decodeHex(sb, offset, buf, w);
	}
	

	@Override
    public void convert(FieldCodec targetCodec, int offset, byte[] buf, Encoding encoding)
    {
	    unsupported(offset, buf);
    } // convert()
    

	
	@Override
	public void encodeText(CharSequence value, int offset, byte[] buf, Encoding encoding)
	{
		// Packs two hex digits per byte, high nibble first. For example, "1F" writes 0x1F. Blanks,
		// which decodeHex puts after every fourth byte, are skipped.
		int e = value.length();
		// n counts only the digits written, so skipped blanks do not shift the nibble position.
		for (int i = 0, n = 0; i < e; i++)
		{
			char ch = value.charAt(i);
			if (ch == ' ')
				continue;
			byte b = valuesByChar[ch];
			// An even n starts a new byte and overwrites it whole, clearing the low nibble; an odd
			// n ORs into that byte. With an odd digit count the last low nibble stays 0, e.g.
			// "ABC" writes 0xAB then 0xC0.
			if ((n & 1) == 0)
				buf[offset+n/2] = (byte)(b << 4);
			else
				buf[offset+n/2] |= b;
			n++;
		}
	} // encodeText()
    


    @Override
	public double decodeDouble(int offset, byte[] buf, Encoding encoding)
	{
		throw unsupported(offset, buf);
	}
	
	@Override
	public long decodeLong(int offset, byte[] buf, Encoding encoding)
	{
		throw unsupported(offset, buf);
	}
	

    @Override
	public long decodeMilliTime(int offset, byte[] buf, Encoding encoding)
	{
		throw unsupported(offset, buf);
	}
    
    @Override
	public void encodeDouble(double value, int offset, byte[] buf, Encoding encoding)
	{
		throw unsupported(offset, buf);
	}
	
	@Override
	public void encodeLong(long value, int offset, byte[] buf, Encoding encoding)
	{
		throw unsupported(offset, buf);
	}
	
    @Override
	public void encodeMilliTime(long milliTime, int offset, byte[] buf, Encoding encoding)
	{
		throw unsupported(offset, buf);
	}

}

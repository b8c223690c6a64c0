/*
 * Numeric text codec that writes doubles in SAS E notation with width w and d decimals, e.g.
 * pattern "E12.3" for w 12 and d 3. Output shorter than w is blank-padded and longer output is cut
 * to w; decodeLong truncates the decoded double.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.text.SASFormat;

import java.util.Arrays;

public final class E extends NumericTextFieldCodec
{
	private static final void writeToByteArray(byte[] buffer, int offset, int length, CharSequence value, Encoding encoding)
	{
		assert buffer.length >= offset + length;
		
		// Only the first length characters are encoded; the rest of the slot is filled with
		// encoding.space.
		int encodeLen = Math.min(length, value.length());
		encoding.encode(value, encodeLen, buffer, offset);
		Arrays.fill(buffer, offset  + encodeLen,  offset + length, encoding.space);
	} // writeToByteArray()
	

	E(int w, int d)
	{
		super(w, d);
	} // ctor()
	
	@Override
	public final boolean isValid(int offset, byte[] buf, Encoding encoding, ValidationContext ctx)
	{
		return isMissing(offset, buf, encoding) || isValidDouble(offset, buf, encoding, ctx);
	} // isValid()
	
	@Override
	public long decodeLong(int offset, byte[] buf, Encoding encoding)
	{
		double rv = decodeDouble(offset, buf, encoding); 
		assert (long)rv == rv : rv;
		return (long)rv;
	} // decodeLong
	
	@Override
	public void encodeDouble(double value, int offset, byte[] buffer, Encoding encoding)
	{
		// A format is requested on every call, keyed by the pattern string built from w and d.
		SASFormat format = SASFormat.getInstance("E" + w + "." + d);
		String formattedValue = format.format(value);
		assert formattedValue.length() == w : formattedValue; 
		writeToByteArray(buffer, offset, w, formattedValue, encoding);
	} // encodeDouble()
} // class E

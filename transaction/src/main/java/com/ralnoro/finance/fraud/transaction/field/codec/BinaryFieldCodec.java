/*
 * Base codec for binary numeric fields of 1, 2, 4 or 8 bytes, in which every value passes through
 * a double: encodeDouble, abstract here, and decodeDouble do the byte work, and the long, time,
 * text, missing-value and conversion operations here are built on those two. Missing values are
 * written as Missing.doubleValue, and isMissing treats any NaN as missing.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.util.Missing;

public abstract class BinaryFieldCodec extends FieldCodec
{
	/**
	 * Decimal count passed in by subclasses; it takes part in equals and is exposed through d(),
	 * but no method here uses it for encoding.
	 */
	protected final int d;

	protected BinaryFieldCodec(Type type, int w, int d)
    {
	    super(w, type);
        assert w == 8 || w == 4 || w == 2 || w == 1 : w;
        this.d = d;

    } // ctor
    
	/**
	 * Text that is not missing goes to the text-taking encodeLong overload; subclasses can
	 * override this hook and still keep the missing-value check in encodeText.
	 */
	protected void encodeText0(CharSequence txt, int offset, byte[] buf, Encoding encoding)
	{
		encodeLong(txt, offset, buf, encoding);
	}
    
    @Override
	public void encodeText(CharSequence txt, int offset, byte[] buf, Encoding encoding)
    {
		if (Missing.isMissing(txt))
			initialize(offset, buf, encoding);
		else
			encodeText0(txt, offset, buf, encoding);
    } // encodeText()
    

    
    @Override
    public boolean equals(Object o)
    {
    	// The && short-circuits, so the cast only runs after super.equals has accepted o.
    	return super.equals(o) && d == ((BinaryFieldCodec)o).d;
    } // equals()
    

    

    @Override
    public final int d()
    {
	    return d;
    }

    @Override
    public long decodeLong(int offset, byte[] buf, Encoding encoding)
    {
	    // The assertion, active only with -ea, catches fractional values; without it the cast
	    // truncates toward zero, e.g. 2.7 becomes 2 and -2.7 becomes -2.
	    double d = decodeDouble(offset, buf, encoding);
	    assert (long)d == d : d;
	    return (long)d;
    }
    

    
    @Override
    public long decodeMilliTime(int offset, byte[] buf, Encoding encoding)
    {
	    // Example: a stored 315619200.5 seconds gives 315619200500 ms after rounding, which the
	    // shift turns into 500 ms after the Java epoch.
	    double val = decodeDouble(offset, buf, encoding);
	    // stored values count seconds from 1960-01-01, Java millis count from 1970-01-01
	    return Math.round(val * 1000D) - 315619200000L;
    }
    

    
    @Override
    public void decodeTrim(StringBuilder sb, int offset, byte[] buf, Encoding encoding)
    {
	    sb.append(decodeDouble(offset, buf, encoding));
    }
    

    
    @Override
	public abstract void encodeDouble(double value, int offset, byte[] buf, Encoding encoding);
    
    @Override
    public void encodeLong(long value, int offset, byte[] buf, Encoding encoding)
    {
    	// Checks that the long survives a round trip through double, which holds for magnitudes up
    	// to 2^53; larger odd values would lose precision in encodeDouble.
    	assert value == (long)(value + (double)0): value;
    	encodeDouble(value, offset, buf, encoding);
    }
    
    @Override
    public void encodeMilliTime(long milliTime, int offset, byte[] buf, Encoding encoding)
    {
	    // shift Java millis (1970 based) to the 1960 based epoch
	    long millis = milliTime  +  315619200000L;
		// Example: milliTime 0 becomes 315619200000 ms and is stored as 315619200.0 seconds.
		encodeDouble((millis)/(double)1000,  offset, buf, encoding);
    }
    
    @Override
    public void initialize(int offset, byte[] buf, Encoding encoding)
    {
    	encodeDouble(Missing.doubleValue, offset, buf, encoding);
    }
    
    @Override
    public boolean isMissing(int offset, byte[] buf, Encoding encoding)
    {
	    return Double.isNaN(decodeDouble(offset, buf, encoding));
    } // isMissing()
    

    
    @Override
    public boolean isValid(int offset, byte[] buf, Encoding encoding, ValidationContext ctx)
    {
	    return isMissing(offset, buf, encoding) || isValidDouble(offset, buf, encoding, ctx);
    } // isValid()
    

    
    @Override
    public final void convert(FieldCodec targetCodec, int offset, byte[] buf, Encoding encoding)
    {
    	// Decodes and re-encodes at the same offset in the same buffer, so the target codec
    	// overwrites this value in place; a fractional double passes to the target unchanged.
    	double d = decodeDouble(offset, buf, encoding);
    	targetCodec.encodeDouble(d, offset, buf, encoding);
    }
    
}

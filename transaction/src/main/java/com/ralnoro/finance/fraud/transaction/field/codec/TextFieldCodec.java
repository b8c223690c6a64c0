/*
 * Base for plain-text fields. Numbers are written by formatting them as Java strings and passing
 * them to the subclass's encodeText, and time conversions are refused. Validity and missing checks
 * go to the Encoding's decoder over the w bytes.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;

public abstract class TextFieldCodec extends CharacterFieldCodec {

	protected TextFieldCodec( int w, FieldCodec.Type type ) {
		super( w, type );
	}

	@Override
	public final void encodeDouble( final double value, final int offset, final byte[] buf, Encoding encoding ) {
		// Double.toString gives text such as "1.0" or "1.0E7", so whether the value fits is
		// decided by encodeText.
		encodeText( Double.toString( value ), offset, buf, encoding );
	}

	@Override
	public final void encodeLong( final long value, final int offset, final byte[] buf, Encoding encoding ) {
		encodeText( Long.toString( value ), offset, buf, encoding );
	}

	@Override
	public long decodeMilliTime( final int offset, final byte[] buf, Encoding encoding ) {
		throw unsupported( offset, buf );
	}

	@Override
	public void encodeMilliTime( final long milliTime, final int offset, final byte[] buf, Encoding encoding ) {
		throw unsupported( offset, buf );
	}

	@Override
	public final boolean isValid( final int offset, final byte[] buf, final Encoding encoding, ValidationContext ctx ) {
		return encoding.decoder.isValidText( buf, offset, w );
	}

	@Override
	public final boolean isMissing( final int offset, final byte[] bytes, Encoding encoding ) {
		return bytes == null ? true : encoding.decoder.isWhite( bytes, offset, w );
	}
}

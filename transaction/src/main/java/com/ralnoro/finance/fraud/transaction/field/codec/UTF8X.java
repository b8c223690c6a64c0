/*
 * Stores text as UTF-8 bytes in a w-byte field padded with Utf8.space, ignoring the Encoding
 * passed in. Decoding reverses this and trims, so an initialized field reads back as empty.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.util.Utf8;

import java.util.Arrays;

/**
 * UTF-8 encoded text
 */
public class UTF8X extends TextFieldCodec {
	UTF8X( final int w ) {
		super( w, FieldCodec.Type.Text );
	}

	@Override
	public void decodeTrim( final StringBuilder sb, final int offset, final byte[] buf, Encoding encoding ) {
		sb.append( new String( buf, offset, w, Utf8.charset ).trim() );
	}

	@Override
	public void encodeText( final CharSequence value, final int offset, final byte[] buffer, Encoding encoding ) {
		final byte[] b = value.toString().getBytes( Utf8.charset );
		final int blen = b.length;
		// The limit counts bytes, not characters: "é" takes 2 bytes in UTF-8, so it does not fit a
		// w=1 field.
		if ( blen > w )
			throw new FieldCodecException( "'" + value + "' is too long (" + blen + " bytes) to fit in a " + this + " field" );
		System.arraycopy( b, 0, buffer, offset, blen );
		Arrays.fill( buffer, offset + blen, offset + w, Utf8.space );
	}

	@Override
	public void initialize( int offset, byte[] buf, Encoding encoding ) {
		Arrays.fill( buf, offset, offset + w, Utf8.space );
	}
}

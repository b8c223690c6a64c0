/*
 * Base for date and time fields kept as text. It holds the pattern reported by getFormatString, a
 * UTC calendar for subclasses and a digit parser, and it refuses numeric encodes. A field is valid
 * when it is missing or when the subclass's decodeMilliTime finishes without throwing.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalCalendar;
import com.ralnoro.finance.fraud.transaction.util.Utils;

public abstract class TimeFieldCodec extends CharacterFieldCodec {

	protected static final ThreadLocalCalendar calendar = new ThreadLocalCalendar( Utils.UTC );
	private final String formatString;

	protected TimeFieldCodec( final String formatString, final int w, final FieldCodec.Type type ) {
		super( w, type );
		this.formatString = formatString;
	}

	/**
	 * Reads exactly len digits from offset with no sign, so "0315" gives 315 and len 0 gives 0.
	 * Any non-digit throws and reports its position.
	 */
	protected int decodeInt( final StringBuilder sb, final int offset, final int len ) {
		int rv = 0, ch;
		for ( int c = offset, ce = c + len; c < ce; c++ ) {
			ch = sb.charAt( c );
			if ( ch < '0' || ch > '9' )
				throw new NumberFormatException( this, sb, c );
			rv *= 10;
			rv += ch - '0';
		}
		return rv;
	}

	@Override
	public String getFormatString() {
		return formatString;
	}

	@Override
	public boolean isValid( final int offset, final byte[] buf, final Encoding encoding, ValidationContext ctx ) {
		if ( isMissing( offset, buf, encoding ) )
			return true;
		try {
			decodeMilliTime( offset, buf, encoding );
			return true;
		} catch ( final Throwable e ) {
			return false;
		}
	}

	@Override
	public final void encodeDouble( final double value, final int offset, final byte[] buf, Encoding encoding ) {
		throw unsupported( offset, buf );
	}

	@Override
	public final void encodeLong( final long value, final int offset, final byte[] buf, Encoding encoding ) {
		throw unsupported( offset, buf );
	}

	@Override
	public void encodeText( final CharSequence value, final int offset, final byte[] buf, Encoding encoding ) {
		// Surrounding blanks are removed before the parent encodes, so subclasses that keep this
		// method see trimmed text.
		super.encodeText( value.toString().trim(), offset, buf, encoding );
	}

	@Override
	public final boolean isMissing( final int offset, final byte[] bytes, Encoding encoding ) {
		return bytes == null ? true : encoding.decoder.isWhiteOrDot( bytes, offset, w );
	}
}

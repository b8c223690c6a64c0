/*
 * Converts dates written as eight digits, year then month then day, to and from milliseconds
 * through the shared UTC calendar. decodeMilliTime sets year, month and day from the trimmed
 * digits and reads the calendar's time. encodeMilliTime reads those fields back out of the
 * calendar and writes them zero-padded.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.util.Missing;

import java.util.Calendar;

/**
 * YYYYMMDD field formatted as 8 digits text
 */
public class YYMMDDN extends TimeFieldCodec {

	YYMMDDN( final int w ) {
		super( "yyyyMMdd", w, FieldCodec.Type.Date );
		assert w == 8;
	}

	@Override
	public long decodeMilliTime( final int offset, final byte[] buf, Encoding encoding ) {
		final StringBuilder sb = stringBuilder.get();
		encoding.decoder.decodeTrim( sb, buf, offset, w );
		// Exactly eight characters must remain after trimming, and decodeInt rejects any non-digit
		// among them.
		if ( sb.length() != 8 )
			throw new NumberFormatException( this, sb );
		final Calendar cal = calendar.get();
		cal.set( Calendar.YEAR, decodeInt( sb, 0, 4 ) );
		// Calendar months count from 0, so the text "03" sets 2; encodeMilliTime adds the 1 back.
		cal.set( Calendar.MONTH, decodeInt( sb, 4, 2 ) - 1 );
		cal.set( Calendar.DAY_OF_MONTH, decodeInt( sb, 6, 2 ) );

		return cal.getTimeInMillis();
	}

	@Override
	public void encodeMilliTime( final long milliTime, final int offset, final byte[] buffer, Encoding encoding ) {
		final Calendar cal = calendar.get();
		cal.setTimeInMillis( milliTime );
		final int y = cal.get( Calendar.YEAR );
		final int m = cal.get( Calendar.MONTH ) + 1;
		final int d = cal.get( Calendar.DAY_OF_MONTH );
		final byte z = encoding.zero;
		// The year takes four positions at offset, the month two at offset+4 and the day two at
		// offset+6.
		encode( y, z, buffer, offset, 4 );
		encode( m, z, buffer, offset + 4, 2 );
		encode( d, z, buffer, offset + 6, 2 );
	}

	@Override
	public void encodeText( final CharSequence text, final int offset, final byte[] buf, final Encoding encoding ) {
		if ( Missing.isMissing( text ) ) {
			initialize( offset, buf, encoding );
			return;
		}
		final int textLen = text.length();
		if ( textLen != w )
			throw new NumberFormatException( this, text );
		// Only the length and the digits are checked here, not the month or day ranges; the text
		// is then copied unchanged.
		for ( int c = 0, ch; c < textLen; c++ ) {
			ch = text.charAt( c );
			if ( ch < '0' || ch > '9' )
				throw new NumberFormatException( this, text, c );
		}
		encoding.encoder.encode( text, buf, offset, w );
	}
}

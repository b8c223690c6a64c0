/*
 * Handles clock times held as text, either HH:mm:ss in 8 bytes or HH:mm:ss.SS in 11, through two
 * shared instances picked by get. Decoding trims the field and parses it into milliseconds since
 * midnight. It adds up each number and scales it by the multipliers table at each separator.
 * Encoding writes fixed-position digits and separators from the Encoding's zero, colon and dot
 * bytes. encode8 builds the first eight bytes that both forms share, and encodeText checks each
 * text position before copying the text unchanged.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.util.Missing;

import java.util.concurrent.TimeUnit;

/**
 * Decodes and encodes TIME fields
 */
public abstract class TIME extends TimeFieldCodec {
	private static long MILLIS_PER_HOUR = TimeUnit.HOURS.toMillis( 1 );
	private static long MILLIS_PER_MIN = TimeUnit.MINUTES.toMillis( 1 );
	static long MILLIS_PER_SEC = TimeUnit.SECONDS.toMillis( 1 );
	/**
	 * Factors applied after hours, minutes and seconds in turn: 60 turns hours into minutes, 60
	 * turns minutes into seconds, and 1 leaves seconds as they are.
	 */
	static int[] multipliers = { 60, 60, 1 };
	protected final int d;

	/**
	 * Writes hours (wrapped mod 24), minutes and seconds at offsets 0, 3 and 6, with colons at 2
	 * and 5. It returns the milliseconds left within the minute, so 45296789 writes 12:34:56 and
	 * returns 56789. The asserts expect a non-negative milliTime.
	 */
	static long encode8( final long milliTime, final byte[] buf, final int offset, final Encoding encoding ) {
		final int h = (int) (milliTime / MILLIS_PER_HOUR) % 24;
		long millisRemaining = milliTime % MILLIS_PER_HOUR;
		final int m = (int) (millisRemaining / MILLIS_PER_MIN);

		millisRemaining = millisRemaining % MILLIS_PER_MIN;
		final int s = (int) (millisRemaining / MILLIS_PER_SEC);

		final int zero = encoding.zero & 0xFF;

		assert h >= 0 && h < 24 : "hours=" + h;
		encodeTwoDecimalDigits( h, buf, offset, zero );

		assert m >= 0 && m < 60 : "minutes=" + m;
		encodeTwoDecimalDigits( m, buf, offset + 3, zero );

		assert s >= 0 && s < 60 : "seconds=" + s;
		encodeTwoDecimalDigits( s, buf, offset + 6, zero );

		buf[offset + 2] = buf[offset + 5] = encoding.colon;

		return millisRemaining;
	}

	/**
	 * Adds each digit to the zero byte, so the Encoding's digit codes must run consecutively from
	 * zero. val must be 0 to 99; for example, 7 writes zero and then zero+7.
	 */
	protected static void encodeTwoDecimalDigits( final int val, final byte[] buf, final int offset, final int zero ) {
		final int d1 = val / 10;
		final int d2 = val % 10;
		buf[offset] = (byte) (zero + d1);
		buf[offset + 1] = (byte) (zero + d2);
	}

	private static final TIME8_0 time8_0 = new TIME8_0();
	private static final TIME11_2 time11_2 = new TIME11_2();

	/**
	 * Only TIME8.0 and TIME11.2 are supported, and every caller asking for the same w and d shares
	 * one instance.
	 */
	static TIME get( final int w, final int d ) {
		if ( w == 8 && d == 0 )
			return time8_0;
		if ( w == 11 && d == 2 )
			return time11_2;
		throw new FieldCodecException( "Unsupported w,d combination: TIME" + w + "." + d );
	}

	TIME( final int w, final int d, final String formatString ) {
		super( formatString, w, FieldCodec.Type.Time );
		this.d = d;
	}

	@Override
	public final int d() {
		return d;
	}

	/**
	 * A field that trims to nothing raises a NumberFormatException, which TimeFieldCodec.isValid
	 * turns into false.
	 */
	static StringBuilder decode( final byte[] buf, final int offset, final int w, final Encoding encoding ) {
		final StringBuilder rv = stringBuilder.get();
		encoding.decoder.decodeTrim( rv, buf, offset, w );
		if ( rv.length() == 0 )
			throw new java.lang.NumberFormatException( "empty field" );
		return rv;
	}

	@Override
	public final String getCodecName() {
		return "TIME";
	}

	void validateCharAt( final CharSequence text, final int i, final int ch ) {
		if ( text.charAt( i ) != ch )
			throw new NumberFormatException( this, text, i );
	}

	void validateTwoCharRangeAt( final CharSequence text, final int i, final int max ) {
		// Builds the value from two characters, so "23" gives 23, and rejects it when it is above
		// max or, past the hours (which may start with a blank, as in " 1:02:03"), is not two digits.
		final int d1 = text.charAt( i ) - '0';
		final int d2 = text.charAt( i + 1 ) - '0';
		if ( i > 0 && ( d1 < 0 || d1 > 9 || d2 < 0 || d2 > 9 ) )
			throw new NumberFormatException( this, text, i );
		final int val = d1 * 10 + d2;
		if ( val > max )
			throw new NumberFormatException( this, text, i );
	}

	static class TIME11_2 extends TIME {
		TIME11_2() {
			super( 11, 2, "HH:mm:ss.SS" );
		}

		@Override
		public long decodeMilliTime( final int offset, final byte[] buf, final Encoding encoding ) {
			final StringBuilder sb = decode( buf, offset, w, encoding );
			int hms = 0, digit;
			long rv = 0;
			int val = 0, ce = sb.length();
			char ch;
			// Digits build up val. Each ':' folds val into rv and scales it by the next
			// multiplier, so a fourth ':' runs past the table and becomes a number-format error.
			// Any other character is allowed only as the last one, where it ends the scan.
			for ( int c = 0; c < ce; c++ ) {
				ch = sb.charAt( c );
				digit = ch - '0';
				if ( digit >= 0 && digit <= 9 ) {
					val *= 10;
					val = val + digit;
				} else if ( ch == ':' ) {
					try {
						rv = (rv + val) * multipliers[hms++];
						val = 0;
					} catch ( final ArrayIndexOutOfBoundsException x ) {
						throw numberFormat( sb, c );
					}
				} else if ( ch == '.' ) {
					// At '.', the seconds are folded in and the remaining multipliers applied,
					// then the fraction is read. The fraction is scaled by its own digit count, so
					// ".78" adds 780 ms and ".7" adds 700.
					rv = (rv + val) * multipliers[hms++];
					while ( hms < multipliers.length ) {
						rv *= multipliers[hms++];
					}
					long div = 1;
					val = 0;
					while ( ++c < ce ) {
						ch = sb.charAt( c );
						digit = ch - '0';
						if ( digit >= 0 && digit <= 9 ) {
							val *= 10;
							val = val + digit;
							div *= 10;
						} else if ( c != ce - 1 )
							throw numberFormat( sb, c );
						else {
							break;
						}
					}
					// For "12:34:56.78", rv goes 720, then 45240, then 45296, and finally
					// 45296*1000 + 78*1000/100 = 45296780.
					rv = rv * 1000 + val * 1000 / div;
					return rv;
				} else if ( c != ce - 1 )
					throw numberFormat( sb, c );
				else
					break;
			}
			// Without a fraction, the leftover multipliers still scale shorter text, so "12:34"
			// gives 45240 seconds, that is, 12 h 34 min.
			rv = (rv + val) * multipliers[hms++];
			while ( hms < multipliers.length )
				rv *= multipliers[hms++];
			return rv * 1000;
		}

		@Override
		public void encodeMilliTime( long milliTime, final int offset, final byte[] buf, final Encoding encoding ) {
			// encode8 returns the milliseconds within the minute. The part below one second is cut
			// to hundredths, so 789 ms writes .78.
			milliTime = encode8( milliTime, buf, offset, encoding );
			milliTime = milliTime % MILLIS_PER_SEC;
			buf[offset + 8] = encoding.dot;
			encodeTwoDecimalDigits( (int) (milliTime / 10), buf, offset + 9, encoding.zero & 0xFF );
		}

		@Override
		public void encodeText( final CharSequence text, final int offset, final byte[] buf, final Encoding encoding ) {
			if ( Missing.isMissing( text ) ) {
				initialize( offset, buf, encoding );
				return;
			}
			final int textLen = text.length();
			// This override replaces TimeFieldCodec.encodeText, so the text is not trimmed first
			// and surrounding blanks fail this length check.
			if ( textLen != 8 && textLen != 11 )
				throw new NumberFormatException( this, text );
			// HH
			validateTwoCharRangeAt( text, 0, 23 );
			validateCharAt( text, 2, ':' );

			// mm
			validateTwoCharRangeAt( text, 3, 59 );
			validateCharAt( text, 5, ':' );

			// ss
			validateTwoCharRangeAt( text, 6, 59 );

			if ( textLen == 11 ) {
				validateCharAt( text, 8, '.' );
				validateTwoCharRangeAt( text, 9, 99 );
				encoding.encode( text, textLen, buf, offset );
			} else {
				// Eight-character text is padded out to the 11-byte form with .00.
				encoding.encode( text, textLen, buf, offset );
				buf[offset + 8] = encoding.dot;
				buf[offset + 9] = encoding.zero;
				buf[offset + 10] = encoding.zero;
			}
		}
	}

	static class TIME8_0 extends TIME {
		TIME8_0() {
			super( 8, 0, "HH:mm:ss" );
		}

		@Override
		public long decodeMilliTime( final int offset, final byte[] buf, final Encoding encoding ) {
			final StringBuilder sb = decode( buf, offset, w, encoding );
			int hms = 0, digit;
			long rv = 0;
			int val = 0, ce = sb.length();
			char ch;
			for ( int c = 0; c < ce; c++ ) {
				ch = sb.charAt( c );
				digit = ch - '0';
				if ( digit >= 0 && digit <= 9 ) {
					val *= 10;
					val = val + digit;
				} else if ( ch == ':' || ch == '.' ) {
					try {
						rv = (rv + val) * multipliers[hms++];
						val = 0;
					} catch ( final ArrayIndexOutOfBoundsException x ) {
						throw numberFormat( sb, c );
					}
				} else if ( c != ce - 1 )
					throw numberFormat( sb, c );
				else
					break;
			}
			// Folds in the last number, then the loop scales only up to index 1. For "12" that
			// gives 12*60*60 = 43200 seconds, and for "12:34:56" it gives 45296.
			rv = (rv + val) * multipliers[hms++];
			final int e = multipliers.length - 1;
			for ( ; hms < e; hms++ )
				rv *= multipliers[hms];
			return rv * 1000;
		}

		@Override
		public void encodeMilliTime( final long input, final int offset, final byte[] buf, final Encoding encoding ) {
			encode8( input, buf, offset, encoding );
		}

		@Override
		public void encodeText( final CharSequence text, final int offset, final byte[] buf, final Encoding encoding ) {
			if ( Missing.isMissing( text ) ) {
				initialize( offset, buf, encoding );
				return;
			}
			final int textLen = text.length();
			// Only text of exactly w=8 characters is accepted, so the trailing-character allowance
			// in decodeMilliTime has no counterpart here.
			if ( textLen != w )
				throw new NumberFormatException( this, text );
			// HH
			validateTwoCharRangeAt( text, 0, 23 );
			validateCharAt( text, 2, ':' );

			// mm
			validateTwoCharRangeAt( text, 3, 59 );
			validateCharAt( text, 5, ':' );

			// ss
			validateTwoCharRangeAt( text, 6, 59 );

			encoding.encode( text, w, buf, offset );
		}
	}

}

package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;

/**
 * S370 Fixed integer Binary, Unsigned variety
 */
public final class S370FIBU extends S370FIB {

	/**
	 * Decoding reads the bytes unsigned; encoding is that of S370FIB.
	 */
	S370FIBU( int w, int d ) {
		super( w, d );
	}

	@Override
	public long decodeLong( final int offset, final byte[] buf, final Encoding encoding ) {
		// Big endian with no sign bit, so FF FE with w=2 gives 65534.
		long val = 0L;
		for ( int index = offset; index < offset + w; index++ ) {
			val = (val << 8) + (buf[index] & 0xFF);
		}
		return val;
	}

}

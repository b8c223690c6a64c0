package com.ralnoro.finance.fraud.transaction.field.codec;

/**
 * S370 Fixed integer Binary, Unsigned variety
 */
public final class S370FIBU extends S370FIB {

	/**
	 * Adds no behaviour, so decoding and encoding are those of S370FIB.
	 */
	S370FIBU( int w, int d ) {
		super( w, d );
	}

}

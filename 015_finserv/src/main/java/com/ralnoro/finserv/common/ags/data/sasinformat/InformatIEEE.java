/*
 * Reads one eight-byte floating-point value from the buffer's current position, in the buffer's
 * byte order. An exhausted buffer or a NaN gives null.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;

public class InformatIEEE extends SASInformat {

	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		if (!transaction.hasRemaining()) return null;
		Double dbl = transaction.getDouble();
		return dbl.isNaN() ? null : dbl;
	}
}

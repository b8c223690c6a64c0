/*
 * Reads an eight-byte double from the buffer's current position, in the buffer's byte order. It
 * returns null when no bytes remain or the value is NaN.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;

public class InformatIEEE extends SASInformat {

	@Override
	public Object parseField(ByteBuffer vxxData, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		if (!vxxData.hasRemaining()) {
			return null;
		}
		Double r = vxxData.getDouble();
		
		if (r.isNaN()) {
			return null;
		}
		else {
			return r;
		}
	}

}

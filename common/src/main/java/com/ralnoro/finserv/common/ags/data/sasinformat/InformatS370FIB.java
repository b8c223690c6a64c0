package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;

public class InformatS370FIB extends SASInformat {

	// the field is skipped: the buffer advances past it and no value is returned
	@Override
	public Object parseField(ByteBuffer vxxData, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		// Moving the position keeps the next field aligned. A position past the limit throws
		// IllegalArgumentException.
		vxxData.position(vxxData.position() + (fieldDef.getLength().intValue()));
		return null;
	}
}

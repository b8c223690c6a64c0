package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * SAS Input Format Informats class for parsing Character values
 * 
 * 		The field bytes are always decoded as UTF-8.
 */
public class InformatUTF8X extends SASInformat {

	@Override
	public Object parseField(ByteBuffer vxxData,
									FieldDefinition fieldDef,
									Encoding encoding) throws SASParsingException {
		// Exactly the field length is consumed. There is no raw-byte case for long fields, unlike
		// InformatCHAR.
		byte[] bytes  = new byte[fieldDef.getLength().intValue()];
		vxxData.get(bytes);
		
		// convert it to a string, always as UTF-8
		String value;
		try {
			// Every JVM must support UTF-8, so the catch below is not expected to run.
			value = new String(bytes, "UTF-8");  // always assume UTF8 for this
		} catch (UnsupportedEncodingException e) {
			throw new SASParsingException("Unsupported Encoding: " + encoding.getCharsetName(), e);
		}
		return value;
	}

}

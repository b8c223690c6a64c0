package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * SAS Input Format Informats class for parsing Character Values
 * 
 * 		Used for informats beginning with "$CHAR".
 */
public class InformatCHAR extends SASInformat {
	private static final String RRF_RULE_DATA = "rrf_rule_data";

	@Override
	public Object parseField(ByteBuffer vxxData, 
									FieldDefinition fieldDef,
									Encoding encoding) throws SASParsingException {
		int length = fieldDef.getLength(); // length of field
		// Only lengths strictly above 1000 are returned raw; a 1000-byte field is still decoded.
		final int MAX_LEN = 1000;
		// Exactly length bytes are always consumed, even when raw bytes are returned, so the next
		// field starts at the right offset.
		byte[] bytes  = new byte[length];
		vxxData.get(bytes);

		// long fields and rrf_rule_data are returned as raw bytes instead of being decoded to a string
		if (length > MAX_LEN || fieldDef.getName().equalsIgnoreCase(RRF_RULE_DATA)) {
			return bytes;
		}
		// convert it to a string, according to the specified character set
		String value;
		try {
			// This String constructor replaces undecodable bytes instead of failing.
			value = new String(bytes, encoding.getCharsetName());
		} catch (UnsupportedEncodingException e) {
			throw new SASParsingException("Unsupported Encoding: " + encoding.getCharsetName(), e);
		}
		return value;
	}

}

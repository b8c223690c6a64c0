/*
 * Reads a fixed-length field and decodes it as UTF-8, ignoring the record's Encoding except in the
 * error message.
 */
package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Parse a character value in UTF8 encoding
 */
public class InformatUTF8X extends SASInformat
{
	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SASInformat#parseField(java.nio.ByteBuffer,
	 * com.ralnoro.finserv.creditfraud.metadata.FieldDefinition,
	 * com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding)
	 */
	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding)
	throws SASParsingException
	{
		byte[] fieldValue = new byte[fieldDef.getLength()];
		transaction.get(fieldValue);
		try
		{
			// Blanks are not trimmed and no missing-value check is made, so an all-blank field
			// returns blanks, not null. This String constructor replaces malformed bytes instead
			// of rejecting them.
			return new String(fieldValue, "UTF-8");
		} catch (UnsupportedEncodingException uee)
		{
			// this should never happen
			throw new SASParsingException("Unsupported Encoding: " + encoding.getCharsetName(), uee);
		}
	}
}

/*
 * Reads the next 8 bytes as a double in the buffer's current byte order and maps NaN, the SAS
 * missing value, to null.
 */
package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;

/**
 * Parse a IEEE Double
 */
public class InformatIEEE extends SASInformat
{

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SASInformat#parseField(java.nio.ByteBuffer,
	 * com.ralnoro.finserv.creditfraud.metadata.FieldDefinition, com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding)
	 */
	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding)
	throws SASParsingException
	{
		// Always consumes exactly 8 bytes; the field definition's length is not consulted.
		Double d = transaction.getDouble();

		// SAS numeric missing value
		if (d.isNaN())
		{
			return null;
		}
		return d;
	}

}

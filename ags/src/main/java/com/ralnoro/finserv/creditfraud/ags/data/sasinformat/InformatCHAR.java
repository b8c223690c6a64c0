/*
 * Reads a fixed-length character field from the transaction buffer and advances its position by
 * the field's declared length. It returns either the raw bytes or a String decoded with the
 * record's charset. The bytes are consumed in both cases, so the next parser starts right after
 * this field.
 */
package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Parse a character value
 */
public class InformatCHAR extends SASInformat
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
		int fieldLength = fieldDef.getLength();
		byte[] fieldValue = new byte[fieldLength];
		transaction.get(fieldValue);

		// Long fields and rule data are returned as raw bytes
		if (fieldLength > 1000 || fieldDef.getName().equalsIgnoreCase("rrf_rule_data"))
		{
			// The size test and the case-insensitive name test are checked before any decoding, so
			// these bytes are never converted to text.
			return fieldValue;
		} else
		{
			try
			{
				// Padding blanks are kept; unlike the numeric and date parsers, nothing is trimmed
				// or mapped to null here.
				return new String(fieldValue, encoding.getCharsetName());
			} catch (UnsupportedEncodingException uee)
			{
				throw new SASParsingException("Unsupported Encoding: " + encoding.getCharsetName(), uee);
			}
		}
	}
}

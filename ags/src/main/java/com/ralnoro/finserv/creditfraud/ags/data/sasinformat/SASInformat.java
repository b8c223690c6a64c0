package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * SASInformat predefines how the data will be read
 */
public abstract class SASInformat
{
	/**
	 * Parse a field out of a ByteBuffer with encoding information
	 * @param transaction ByteBuffer containing the data
	 * @param fieldDef Data definition for the field being parsed
	 * @param encoding Character and numeric encoding information

	 */
	public abstract Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException;

	/**
	 * Extract a string from the input buffer
	 * @param transaction Containing the data
	 * @param fieldDef Field definition for the field being parsed
	 * @param encoding String character encoding
	 * @return String decoded using the character encoding
	 * @throws SASParsingException Unable to parse the field
	 */
	protected String parseString(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding)
	throws SASParsingException
	{
		// All getLength bytes are consumed before decoding, so the position advances even when
		// decoding throws.
		int fieldLength = fieldDef.getLength();
		byte[] rawField = new byte[fieldLength];
		transaction.get(rawField);

		// An unknown charset name throws an unchecked exception from Charset.forName, which is not
		// wrapped.
		try
		{
			// decode the character set
			CharsetDecoder csd = Charset.forName(encoding.getCharsetName()).newDecoder();
			// A new decoder reports malformed or unmappable bytes instead of replacing them, so
			// bad data surfaces as SASParsingException.
			CharBuffer cb = csd.decode(ByteBuffer.wrap(rawField));
			return cb.toString();
		}
		catch (CharacterCodingException e)
		{
			throw new SASParsingException("Character decoding failed for " + encoding.getCharsetName(), e);
		}
	}
}

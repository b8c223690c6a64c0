package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Parse a 370 floating point real binary in ASCII format
 */
public class InformatRB extends SASInformat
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

		Double value = null;

		// ASCII data holds IEEE doubles and EBCDIC data IBM 370 floats; both parsers return null
		// for missing.
		switch (encoding)
		{
			case ASCII:
				value = (Double) SupportedInformatType.IEEE.getParser().parseField(transaction, fieldDef, encoding);
					break;

			case EBCDIC:
				value = (Double) SupportedInformatType.S370FRB.getParser().parseField(transaction, fieldDef, encoding);
					break;
		}
		
		// Convert time to date; missing values stay null
		if (value != null && fieldDef.getDbType().toLowerCase().contains("time"))
		{
			// Seconds since 1960 converted to milliseconds since 1970.
			return new Date(Math.round(value * 1000d) - Constants.MSEC_1960_TO_1970);
		} else
		{
			return value;
		}
	}
}

/*
 * Decodes a fixed-width text field through parseString, trims it, and converts it to a Float, a
 * Date or a Double according to the field definition. A blank value or "." yields null.
 */
package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Parse an ASCII double in ASCII or EBCDIC format
 */
public class InformatF extends SASInformat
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
		String dblStr = parseString(transaction, fieldDef, encoding).trim();

		if (dblStr.length() == 0)
		{
			return null;
		}

		// SAS numeric missing value
		if (dblStr.equals("."))
		{
			return null;
		}

		try
		{
			// An informat whose first character is a digit 0 to 7 and whose second is '.', such as
			// "7.", gives a Float. "8." or "12." fall through to the time or Double branches.
			if ('0' <= fieldDef.getSasInFormat().charAt(0) && '7' >= fieldDef.getSasInFormat().charAt(0)
					&& '.' == fieldDef.getSasInFormat().charAt(1))
			{
				return new Float(Double.parseDouble(dblStr));
			} else if (fieldDef.getDbType().toLowerCase().contains("time"))
			{
				// The text holds seconds since 1960. longValue drops the fraction, so "1.9"
				// becomes 1000 ms. The 1960-to-1970 offset is then subtracted to get epoch
				// milliseconds.
				return new Date(Double.valueOf(dblStr).longValue() * 1000L - Constants.MSEC_1960_TO_1970);
			} else
			{
				return Double.valueOf(dblStr);
			}
		} catch (NumberFormatException nfe)
		{
			throw new SASParsingException("Invalid value for double: " + dblStr, nfe);
		}


	}

}

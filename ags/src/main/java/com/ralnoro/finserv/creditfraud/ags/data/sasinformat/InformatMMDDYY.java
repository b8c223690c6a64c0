/*
 * Parses a text date laid out as month, day, then a 2- or 4-digit year into a java.sql.Date at
 * local midnight. A blank value or "." gives null, and non-numeric parts raise
 * SASParsingException.
 */
package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Calendar;

/**
 * Parse a formatted date mmddyy.
 */
public class InformatMMDDYY extends SASInformat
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
		String dateStr = parseString(transaction, fieldDef, encoding);
		int dd = 0;
		int mm = 0;
		int yyyy = 0;

		if (dateStr.trim().length() == 0)
		{
			return null;
		}

		// SAS character missing value
		if (dateStr.trim().equals("."))
		{
			return null;
		}

		try
		{
			// Assuming only valid date formats. Strings like ".20000101232345" are not parsed correctly
			mm = Integer.parseInt(dateStr.substring(0, 2));
			dd = Integer.parseInt(dateStr.substring(2, 4));
			// Everything after the fourth character is the year. Two digits go through YearCutoff:
			// "010522" gives 1922 under the default 1920 cutoff.
			yyyy = Integer.parseInt(dateStr.substring(4));
			if (dateStr.substring(4).length() == 2)
			{
				yyyy = YearCutoff.getYear(yyyy);
			}
		} catch (NumberFormatException nfe)
		{
			throw new SASParsingException(String.format("Invalid date %s", dateStr));
		}

		Calendar c = Calendar.getInstance();
		// clear() removes the current time of day, so the result is midnight. The default Calendar
		// is lenient, so month 13 rolls into the next year instead of failing.
		c.clear();
		c.set(Calendar.MONTH, mm - 1);
		c.set(Calendar.DAY_OF_MONTH, dd);
		c.set(Calendar.YEAR, yyyy);
		Date d = new Date(c.getTimeInMillis());
		return d;
	}

}

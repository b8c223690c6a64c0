package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse a SAS time. Hours, minutes and seconds may be separated by ':', '-' or '.'
 */
public class InformatTIME extends SASInformat
{
	/** Pattern as a String that will be used to parse a time */
	final static String PATTERN_STRING = "(\\d+)[:\\-.](\\d+)[:\\-.]?([\\d+\\.]+)?\\s*([AP]M)?";

	/** Pattern compiled from PATTERN_STRING */
	final static Pattern TIME_PATTERN = Pattern.compile(PATTERN_STRING, Pattern.CASE_INSENSITIVE);

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SASInformat#parseField(java.nio.ByteBuffer,
	 * com.ralnoro.finserv.creditfraud.metadata.FieldDefinition, com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding)
	 */
	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding)
	throws SASParsingException
	{
		String dateString = parseString(transaction, fieldDef, encoding).trim();
		if (dateString.equals(".") || dateString.length() == 0)
		{
			return null;
		}
		// The whole string must match: "13:45", "1.30.15 PM" and "9-05-30.5am" are accepted.
		Matcher m = TIME_PATTERN.matcher(dateString);
		boolean matches = m.matches();
		if (!matches)
		{
			throw new SASParsingException(dateString + " is not a validly formatted time string");
		}
		String hhString = m.group(1);
		String mmString = m.group(2);
		String ssString = m.group(3);
		String ampm = m.group(4);

		// Starting from minus MSEC_1960_TO_1970 gives the same Date that InformatF yields for a
		// time column holding the time of day in seconds.
		long msec = -Constants.MSEC_1960_TO_1970;

		int mm = Integer.parseInt(mmString);
		msec += 60 * 1000 * mm;

		// Seconds are optional
		double ss = ssString == null ? 0 : Double.parseDouble(ssString);
		// Kept to the millisecond: 30.5 seconds adds 30500.
		msec += new Double(1000 * ss).longValue();

		// Set hours, factor in am/pm
		int hh = Integer.parseInt(hhString);
		// Above 12 is 24-hour and any AM/PM is ignored, so "13:00 AM" is 13:00.
		if (hh > 12) // 24 hour format
		{
			msec += 60 * 60 * 1000 * hh;
		} else if (hh == 12) // 12 (noon or midnight)
		{
			// Only am is 12 am (midnight); pm or null is noon
			if (ampm == null || ampm.equalsIgnoreCase("PM"))
			{
				msec += 12 * 3600 * 1000;
			}
		} else
		{
			// am or null is 12-hour format am
			// pm is 12-hour format pm
			if (ampm == null || ampm.equalsIgnoreCase("AM"))
			{
				msec += 60 * 60 * 1000 * hh; // 24-hour equivalent
			} else
			{
				// "0:30 PM" gives 12:30 and "3:15 PM" gives 15:15.
				msec += 60 * 60 * 1000 * (hh + 12); // 24-hour equivalent
			}
		}

		return new Date(msec);
	}
}

package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse a date in YYMMn4. format
 */
public class InformatYYMMN extends SASInformat
{

	private static final Pattern PATTERN = Pattern.compile("(\\d\\d)(\\d\\d)");

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SASInformat#parseField(java.nio.ByteBuffer,
	 * com.ralnoro.finserv.creditfraud.metadata.FieldDefinition, com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding)
	 */
	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding)
	throws SASParsingException
	{
		// Trimmed, so padding blanks count neither for missing values nor toward the length.
		String s = parseString(transaction, fieldDef, encoding).trim();
		if (s.trim().length() == 0)
		{
			return null;
		}

		// SAS character missing value
		if (s.trim().equals("."))
		{
			return null;
		}

		if (s.length() != 4)
		{
			throw new SASParsingException(String.format("Length of [%s] is %d. Only length 4 is supported.", s, s.length()));
		}

		// With the default cutoff, "1012" gives December 1, 2010 and "2303" gives March 1, 1923.
		Matcher m = PATTERN.matcher(s);
		if (!m.matches())
		{
			throw new SASParsingException(String.format("[%s] is not a valid date in YYMMn4. format", s));
		}

		// YYMMn4. has no day. Set the day to 1.
		int yy = YearCutoff.getYear(Integer.parseInt(m.group(1)));
		int mm = Integer.parseInt(m.group(2));
		if (mm < 1 || mm > 12)
		{
			throw new SASParsingException(String.format("[%s] is not a valid date in YYMMn4. format", s));
		}
		int dd = 1;

		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Calendar.YEAR, yy);
		c.set(Calendar.MONTH, mm - 1); // Calendar months are zero-based
		c.set(Calendar.DAY_OF_MONTH, dd);
		Date d = new Date(c.getTimeInMillis());
		return d;
	}

}

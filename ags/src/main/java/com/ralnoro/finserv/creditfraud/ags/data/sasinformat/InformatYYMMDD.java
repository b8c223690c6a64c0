/*
 * Parses a year-first text date into a java.sql.Date at local midnight. It tries three shapes in
 * order: delimited, eight digits, then six digits. A blank value or "." yields null, anything
 * unmatched raises SASParsingException, and two-digit years are widened by YearCutoff.
 */
package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse a date in YYMMDD format
 */
public class InformatYYMMDD extends SASInformat
{

	private static final String DIGITS = "(\\d+)";
	private static final String DELIMITERS = "[:.\\-/]";
	/**
	 * Matches three digit runs of any length separated by ':', '.', '-' or '/', such as
	 * "2021-03-07" or "21/3/7". The two delimiters may differ from each other.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile(DIGITS + DELIMITERS + DIGITS + DELIMITERS + DIGITS);
	private static final String FOUR_DIGITS = "(\\d{4})";
	private static final String TWO_DIGITS = "(\\d{2})";
	private static final Pattern DATE_8_PATTERN = Pattern.compile(FOUR_DIGITS + TWO_DIGITS + TWO_DIGITS);
	private static final Pattern DATE_6_PATTERN = Pattern.compile(TWO_DIGITS + TWO_DIGITS + TWO_DIGITS);

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SASInformat#parseField(java.nio.ByteBuffer,
	 * com.ralnoro.finserv.creditfraud.metadata.FieldDefinition, com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding)
	 */
	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding)
	throws SASParsingException
	{
		String s = parseString(transaction, fieldDef, encoding).trim();

		if (s.length() == 0)
		{
			return null;
		}

		// SAS character missing value
		if (s.equals("."))
		{
			return null;
		}

		int yy = 0;
		int mm = 0;
		int dd = 0;

		// First try for a delimited yy.mm.dd or yyyy.mm.dd variation
		Matcher m = DATE_PATTERN.matcher(s);
		if (m.matches())
		{
			yy = Integer.parseInt(m.group(1));
			// Only years under 100 are windowed. "05.1.2" becomes 2005 under the default cutoff,
			// while "1999.1.2" stays as written.
			if (yy < 100)
			{
				yy = YearCutoff.getYear(yy);
			}
			mm = Integer.parseInt(m.group(2)); // 1-based month
			dd = Integer.parseInt(m.group(3));
		} else
		{
			// Try for yyyymmdd
			m = DATE_8_PATTERN.matcher(s);
			if (m.matches())
			{
				yy = Integer.parseInt(m.group(1));
				mm = Integer.parseInt(m.group(2)); // 1-based month
				dd = Integer.parseInt(m.group(3));
			} else
			{
				// Try for yymmdd
				m = DATE_6_PATTERN.matcher(s);
				// A string of exactly six digits is windowed unconditionally, so "210307" becomes
				// 1921 under the default 1920 cutoff.
				if (m.matches())
				{
					yy = Integer.parseInt(m.group(1));
					yy = YearCutoff.getYear(yy);
					mm = Integer.parseInt(m.group(2)); // 1-based month
					dd = Integer.parseInt(m.group(3));
				} else
				{
					throw new SASParsingException(s + " is not a valid date in YYMMDD format");
				}
			}
		}

		Calendar c = Calendar.getInstance();
		// The default Calendar is lenient and accepts out-of-range parts. "2021-02-30" rolls
		// forward to March 2 instead of failing, and month 00 becomes December of the previous
		// year.
		c.clear();
		c.set(Calendar.YEAR, yy);
		c.set(Calendar.MONTH, mm - 1); // Calendar months are zero-based
		c.set(Calendar.DAY_OF_MONTH, dd);
		Date d = new Date(c.getTimeInMillis());
		return d;
	}

}

/*
 * Decodes a year-month-day field into a java.sql.Date at local midnight. It tries a delimited form
 * first, then eight digits, then six digits, and returns null for blank or period fields.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InformatYYMMDD extends SASInformat {
	
	private final static String DIGITS = "(\\d+)";
	private final static String DELIMITERS = "[:.\\-/]";
	
	/**
	 * Matches three digit runs split by a colon, period, hyphen or slash, so parts of any width
	 * are accepted here.
	 */
	private final static Pattern DATE_PATTERN = Pattern.compile(DIGITS + DELIMITERS + DIGITS + DELIMITERS + DIGITS);
	
	private final static String FOUR_DIGITS = "(\\d{4})";
	private final static String TWO_DIGITS = "(\\d{2})";

	private final static Pattern DATE_8_PATTERN = Pattern.compile(FOUR_DIGITS + TWO_DIGITS + TWO_DIGITS);
	private final static Pattern DATE_6_PATTERN = Pattern.compile(TWO_DIGITS + TWO_DIGITS + TWO_DIGITS);

	@Override
	public Object parseField(ByteBuffer vxxData, 
									FieldDefinition fieldDef,
									Encoding encoding) throws SASParsingException {
		String s = parseString(vxxData, fieldDef, encoding);
		s = s.trim();

		if (s.length() == 0) { //in the case where the field is missing
					return null; 
		}
		
		if (s.equals(".")) {
			return null;	
		}

		Matcher m = null;
		int yy = 0;
		int mm = 0;
		int dd = 0;
		
				
		m = DATE_PATTERN.matcher(s);
		if (m.matches()) {
			yy = Integer.parseInt(m.group(1));
			// Delimited years below 100 go through YearCutoff, so 05 and 5 both become 2005 under
			// a 1920 cutoff, while years of three or more digits pass through unchanged.
			if (yy < 100) {
				yy = YearCutoff.getYear(yy);
			}
			mm = Integer.parseInt(m.group(2));
			dd = Integer.parseInt(m.group(3));
		}
		else {
			// Undelimited text must be exactly eight digits with a four-digit year, or six digits
			// with a two-digit year; anything else throws.
			m = DATE_8_PATTERN.matcher(s);
			if (m.matches()) {
				yy = Integer.parseInt(m.group(1));
				mm = Integer.parseInt(m.group(2));
				dd = Integer.parseInt(m.group(3));
			} else {
				m = DATE_6_PATTERN.matcher(s);
				if (m.matches()) {
					yy = Integer.parseInt(m.group(1));
					yy = YearCutoff.getYear(yy);
					mm = Integer.parseInt(m.group(2));
					dd = Integer.parseInt(m.group(3));
				} else {
					throw new SASParsingException(s + " is not a valid date in YYMMDD format");
				}
			}
		}
		
		Calendar cal = Calendar.getInstance();
		// Calendar.getInstance() is lenient by default, so an out-of-range month or day rolls
		// forward; month 13 becomes January of the next year.
		cal.clear();
		cal.set(Calendar.YEAR, yy);
		cal.set(Calendar.MONTH, mm - 1);
		cal.set(Calendar.DATE,dd);
		java.util.Date date = new Date(cal.getTimeInMillis());
		return date;

	}

}

package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads dates that are written as follows: YYMMDDw. where w is the width and represents six or eight characters. 
 * For six characters, the first two characters are the year, and YY is converted to four characters by using 
 * the year cutoff. Without delimiters, values have two characters for the month, two characters for the day, 
 * and either two or four characters for years. With delimiters, any number of digits can be used for each part.
 *
 */
public class InformatYYMMDD {
	
	private static final String DIGITS = "(\\d+)";
	private static final String DELIMITERS = "[:.\\-/]";
	/**
	 * Parts may use different delimiters and any number of digits, so "2020-1-5" and "20/01/05"
	 * both match.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile(DIGITS + DELIMITERS + DIGITS + DELIMITERS + DIGITS);
	
	private static final String FOUR_DIGITS = "(\\d{4})";
	private static final String TWO_DIGITS = "(\\d{2})";
	/**
	 * The undelimited forms are tried only after the delimited one. Eight digits read as YYYYMMDD.
	 */
	private static final Pattern DATE_8_PATTERN = Pattern.compile(FOUR_DIGITS + TWO_DIGITS + TWO_DIGITS);
	private static final Pattern DATE_6_PATTERN = Pattern.compile(TWO_DIGITS + TWO_DIGITS + TWO_DIGITS);

	/**
	 * Parses the input and converts to a Java date type. Two-digit years are resolved
	 * through the YearCutoff logic.
	 * @param input the data to parse
	 * @param encoding the character set to use to decode the informat
	 * @return a Date object
	 * @throws ParseException if the input doesn't match the informat
	 */
	public static Date parse(byte[] input,Encoding encoding) {
		if(input == null) return null;
		String s = null;
		try {
			s = new String(input,encoding.getCharsetName()).trim();
			if(s.equals("")) return null;
			if(s.equals(".")) return null;
		} catch (UnsupportedEncodingException uee) {
			// Unlike the other readers, an unknown charset here throws ParseException.
			throw new ParseException(uee.getMessage());
		}
		
		int yy = 0;
		int mm = 0;
		int dd = 0;
		
		Matcher m = DATE_PATTERN.matcher(s);
		if(m.matches()) {
			// Only a delimited year under 100 is expanded, so "0005-01-01" goes through the cutoff
			// and "120-1-1" stays year 120.
			yy = Integer.parseInt(m.group(1));
			if(yy < 100)
				yy = YearCutoff.getYear(yy);
			mm = Integer.parseInt(m.group(2));
			dd = Integer.parseInt(m.group(3));		
		} else {
			m = DATE_8_PATTERN.matcher(s);
			if(m.matches()) {
				yy = Integer.parseInt(m.group(1));
				mm = Integer.parseInt(m.group(2));
				dd = Integer.parseInt(m.group(3));		
			} else {
				m = DATE_6_PATTERN.matcher(s);
				if(!m.matches()) {
					throw new ParseException(s + " is not a valid date in YYMMDD format");
				}
				yy = Integer.parseInt(m.group(1));
				// Six digits always use the cutoff. With 1920, "190101" gives 2019-01-01 and
				// "200101" gives 1920-01-01.
				yy = YearCutoff.getYear(yy);
				mm = Integer.parseInt(m.group(2));
				dd = Integer.parseInt(m.group(3));		
			}
		}
		
		// The lenient Calendar rolls an out-of-range month or day over instead of failing. The
		// time is midnight.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.YEAR,yy);	
		cal.set(Calendar.MONTH,mm-1);
		cal.set(Calendar.DATE,dd);
		Date date = new Date(cal.getTimeInMillis());
		return date;
	}
}

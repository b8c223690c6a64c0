package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads dates in the form of two-digit year and two-digit month ( YYMMw. ), where w is the width and represents four 
 * characters. The YYMMN4. informat reads these dates without ever reading the specific days of the month, and 
 * always assigns the first day of the month to the date.
 *
 */
public class InformatYYMMN {
	
	private static final Pattern PATTERN = Pattern.compile("(\\d\\d)(\\d\\d)");

	/**
	 * Parses date in the form of two-digit year and two-digit month ( YYMMw. ).
	 * @return a Date object constructed by assuming the first day of the month.
	 * @throws ParseException if input is in an invalid format
	 */
	public static Date parse(byte[] input,Encoding encoding) {
		if(input == null) return null;
		String s = null;
		try {
			s = new String(input,encoding.getCharsetName()).trim();
			if(s.equals("")) return null;
			if(s.equals(".")) return null;
		} catch(UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
		// Length is checked after trimming, so surrounding blanks are allowed but exactly four
		// characters must remain.
		if(s.length() != 4)
			throw new ParseException(String.format("Length of [%s] is %d. Only length 4 is supported.",s,s.length()));
		
		int yy, mm;
		Matcher m = PATTERN.matcher(s);
		if(m.matches()) {
			// The year always uses the cutoff. With 1920, "1912" reads as December 2019 and "2012"
			// as December 1920.
			yy = YearCutoff.getYear(Integer.parseInt(m.group(1)));
			mm = Integer.parseInt(m.group(2));
			if(mm < 1 || mm > 12)
				throw new ParseException(String.format("[%s] is not a valid date in YYMMn4. format",s));
		} else {
			throw new ParseException(String.format("[%s] is not a valid date in YYMMn4. format",s));
		}
		
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.YEAR,yy);
		// Calendar months are zero-based.
		cal.set(Calendar.MONTH,mm - 1);
		cal.set(Calendar.DATE,1);
		Date date = new Date(cal.getTimeInMillis());
		return date;
	}
}

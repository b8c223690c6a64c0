package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.util.Calendar;

/**
 * Reads and returns date values that are in the form MMDDYYYY, with two characters for the month, 
 * two characters for the day and four characters for the year.
 *
 */
public class InformatMMDDYY {
	
	/**
	 * Parses an MMDDYY8 date from the input expressed in the specified Encoding. 
	 * Only MMDDYY8 format without delimiters is supported.
	 * @param input the input to parse
	 * @param encoding the encoding to use
	 * @return a Java Date corresponding to the MMDDYY8 format
	 */
	public static Date parse(byte[] input,Encoding encoding) {
		if(input == null) return null;
		
		// Length is checked on the raw bytes before blanks are tested, so a blank or "." value
		// must still be 8 bytes long to yield null.
		if(input.length != 8) {
			throw new RuntimeException(String.format("Input length was %d but only length 8 is supported",input.length));
		}
		
		int mm = 0;
		int dd = 0;
		int yyyy = 0;
		
		try {
			String dateString = new String(input,encoding.getCharsetName());
			if(dateString.trim().equals("")) return null;
			if(dateString.trim().equals(".")) return null;
			
			try {
				// Fields are not trimmed, so a space inside a field throws ParseException.
				mm = Integer.parseInt(dateString.substring(0,2));
				dd = Integer.parseInt(dateString.substring(2,4));
				yyyy = Integer.parseInt(dateString.substring(4));
			} catch (NumberFormatException nfe) {
				throw new ParseException(String.format("Invalid date %s", dateString));
			}
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}

		// Calendar is lenient by default, so out-of-range parts roll over: "02302020" gives March
		// 1, 2020.
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the time fields, so the Date is midnight in the default time zone.
		cal.clear();
		cal.set(Calendar.MONTH,mm-1);
		cal.set(Calendar.DATE, dd);
		cal.set(Calendar.YEAR,yyyy);
		Date date = new Date(cal.getTimeInMillis());
		return date;

	}
}

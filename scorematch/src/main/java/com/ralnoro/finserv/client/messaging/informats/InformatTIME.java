package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.UnsupportedEncodingException;
import java.sql.Time;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads character data standard time values that are in the form hours:minutes:seconds.decimal-seconds and 
 * converts it to Java time values. 
 *
 */
public class InformatTIME {
	
	/**
	 * Separators may be ':', '-' or '.'. The seconds group is optional and may hold a fraction,
	 * and AM/PM is matched case-insensitively.
	 */
	static final String PATTERN_STRING = "(\\d+)[:\\-.](\\d+)[:\\-.]?([\\d+\\.]+)?\\s*([AP]M)?";
	static final Pattern TIME_PATTERN = Pattern.compile(PATTERN_STRING,Pattern.CASE_INSENSITIVE);
	
	/**
	 * Reads character data standard time values that are in the form hours:minutes:seconds.decimal-seconds and 
	 * converts it to Java time values.
	 * @return a Time object corresponding to the String
	 */
	public static Time parse(byte[] input, Encoding encoding) {
		if(input == null) return null;
		try {
			String s = new String(input,encoding.getCharsetName()).trim();
			if(s.equals(".") || s.equals("")) return null;
			
			Matcher m = TIME_PATTERN.matcher(s);
			// The whole trimmed string must match, and a mismatch throws RuntimeException, not
			// ParseException.
			boolean matches = m.matches();
			if(!matches) {
				throw new RuntimeException(s + " is not a validly formatted time string");
			}
			
			// Okay, now do the heavy lifting
			String hhString = m.group(1);
			String mmString = m.group(2);
			String ssString = m.group(3);
			String ampm = m.group(4);
 
			int seconds = 0;		// Number of seconds
			
			int mm = Integer.parseInt(mmString);
			seconds += mm * 60;									// Add minutes worth of seconds
			
			double ss = ssString == null ? 0 : Double.parseDouble(ssString);
			// Fractional seconds round half up: 31.5 adds 32 seconds.
			seconds += (int) (ss + 0.5);						// Add seconds worth of seconds
			
			int hh = Integer.parseInt(hhString);
			// Hours above 12 are read as 24-hour time and any AM/PM is ignored. 12 with no suffix
			// is noon, and 12 AM adds nothing.
			if(hh > 12) {
				seconds += hh * 60 * 60;	// Examine "military time" first (e.g. 15:10:31)
			} else if(hh == 12) {
				if(ampm == null || ampm.equalsIgnoreCase("PM")) {
					seconds += 12 * 60 * 60;
				}
			} else {
				if(ampm == null || ampm.equalsIgnoreCase("AM")) {
					seconds += hh * 60 * 60;
				} else {
					seconds += (hh + 12) * 60 * 60;
				}
			}
			
			// Milliseconds after the epoch: 3:10 PM gives 54600 seconds, or 54,600,000 ms.
			long milliseconds = seconds * 1000;
			Time time = new Time(milliseconds);
			return time;
		
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(encoding + " is not a recognized character set");
		}
	}
}

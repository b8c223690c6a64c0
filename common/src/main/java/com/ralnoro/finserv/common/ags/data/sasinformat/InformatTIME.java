/*
 * Parses clock text such as 2:30 PM or 14:05:30.5 into a java.util.Date whose offset from the SAS
 * epoch is the time of day. It returns null for blank or period fields and throws
 * SASParsingException when the pattern rejects the text.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InformatTIME extends SASInformat {

	/**
	 * Hours and minutes are required, separated by a colon, hyphen or period; seconds with a
	 * fraction and an AM/PM suffix are optional.
	 */
	final static String PATTERN_STRING 
			= "(\\d+)[:\\-.](\\d+)[:\\-.]?([\\d+\\.]+)?\\s*([AP]M)?";
	final static Pattern TIME_PATTERN = Pattern.compile(PATTERN_STRING, Pattern.CASE_INSENSITIVE);
	
	@Override
	public Object parseField(ByteBuffer vxxData, 
									FieldDefinition fieldDef,
									Encoding encoding) throws SASParsingException {
		String time = parseString(vxxData,fieldDef, encoding);
		
		time = time.trim();

		//in the case where the field is missing
		if (time.equals(".") || time.length() == 0) {
			return null; 
		}
		
		Matcher m = TIME_PATTERN.matcher(time);
		boolean matches = m.matches();
		if (!matches) {
			throw new SASParsingException(time + " is not a validly formatted time string");
		}
		
		// hh:mm[:ss[.fff]] [AM|PM], returned as an offset from the SAS epoch (Jan 1, 1960)
		
		String hhString = m.group(1);
		String mmString = m.group(2);
		String ssString = m.group(3);
		String ampm = m.group(4);
		
		// Starting at minus the 1960-to-1970 gap makes the result relative to the SAS epoch rather
		// than to 1970.
		long milliSeconds = - MSEC_1960_TO_1970;

		int mm = Integer.parseInt(mmString);
		milliSeconds = milliSeconds + mm * 60 * 1000;

		double ss = 0;
		if (ssString != null) {
			ss = Double.parseDouble(ssString);
		}

		// when ss contains fractional component
		long mSeconds = new Double(ss * 1000).longValue();
		milliSeconds = milliSeconds + mSeconds;
		
		// 12 counts as noon unless AM is given, so 12:15 AM adds no hours. Hours 1 to 11 gain 12
		// only with PM, so 2:30 PM adds 14 hours.
		int hh = Integer.parseInt(hhString);
		if (hh > 12) {
			milliSeconds = milliSeconds + hh * 3600 * 1000;
		}
		else if (hh==12) {
			if (ampm == null || ampm.equalsIgnoreCase("PM")) {
				milliSeconds = milliSeconds + 12 * 3600 * 1000;
			}
		}
		else {
			if (ampm != null && !ampm.equalsIgnoreCase("AM")) {
				milliSeconds = milliSeconds + (hh + 12) * 3600 * 1000;
			}
			else {
				milliSeconds = milliSeconds + hh * 3600 * 1000;
			}
		}

		java.util.Date date = new java.util.Date(milliSeconds);
		return date;
	}

}

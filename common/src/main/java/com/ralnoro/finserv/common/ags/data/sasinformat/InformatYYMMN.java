/*
 * Reads a four-digit year-and-month field and returns a java.sql.Date for the first day of that
 * month at local midnight, or null when the field is blank or a period.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InformatYYMMN extends SASInformat {
	
	private final static Pattern PATTERN = Pattern.compile("(\\d\\d)(\\d\\d)");

	@Override
	public Object parseField(ByteBuffer vxxData, 
									FieldDefinition fieldDef,
									Encoding encoding) throws SASParsingException {
		String s = parseString(vxxData,fieldDef, encoding).trim();
		// Trimmed, so padding blanks count neither for missing values nor toward the length.
		if (s.trim().length() == 0) {
			return null;
		}
		
		if (s.trim().equals(".")) {
			return null;
		}
		
		// only the 4 digit yymmn format is supported
		if (s.length() != 4) {
			// Length is checked after trimming, so a padded field of any width passes if exactly
			// four characters remain.
			throw new SASParsingException(String.format("Length of [%s] is %d. Only length 4 is supported.",s,s.length()));
		}
				
		Matcher m = PATTERN.matcher(s); 
		if (m.matches()) {
			int yy = Integer.parseInt(m.group(1));
			// The two-digit year is mapped by YearCutoff, so the text 1907 yields year 2019 and
			// month 7 under a 1920 cutoff.
			yy = YearCutoff.getYear(yy);
			int mm = Integer.parseInt(m.group(2));
			// The month range is checked here because a lenient Calendar would otherwise roll
			// month 13 into the next year.
			if (mm < 1 || mm > 12) {
				throw new SASParsingException(String.format("[%s] is not a valid date in YYMMn4. format",s));
			}
			
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(Calendar.YEAR, yy);
			// Calendar months are zero-based.
			cal.set(Calendar.MONTH, mm - 1);
			cal.set(Calendar.DATE,1); // using first day of month here
			
			java.util.Date date = new Date(cal.getTimeInMillis());
			return date;

		}
		else {
			throw new SASParsingException(String.format("[%s] is not a valid date in YYMMn4. format",s));
		}		
	}

}

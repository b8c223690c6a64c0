/*
 * Decodes an MMDDYY text field into a java.sql.Date at local midnight, or returns null when the
 * trimmed text is blank or a lone period.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Calendar;

public class InformatMMDDYY extends SASInformat {

	@Override
	public Object parseField(ByteBuffer vxxData, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		String dateString = parseString(vxxData,fieldDef, encoding);
		
		Calendar cal = null;
		
		int mm = 0;
		int dd = 0;
		int yyyy = 0;
		
		if (dateString.trim().length() == 0) { //in the case where the field is missing
					return (Date) null; 
		}
		
		if (dateString.trim().equals(".")) {
			return (Date) null;	
		}
		
		try {
			// Month and day are the first two pairs of characters and the rest is the year; a
			// two-character year such as 99 becomes 1999 under a 1920 cutoff.
			mm = Integer.parseInt(dateString.substring(0,2));
			dd = Integer.parseInt(dateString.substring(2,4));
			// A two-digit year goes through YearCutoff.
			yyyy = Integer.parseInt(dateString.substring(4));
			if (dateString.substring(4).length() == 2) {
				yyyy = YearCutoff.getYear(yyyy);
			}
		}
		catch (NumberFormatException e) {
			throw new SASParsingException(String.format("Invalid date %s",dateString));
		}

		cal = Calendar.getInstance();
		// clear() removes the current time of day, so the result falls at midnight of the parsed
		// day.
		cal.clear();
		cal.set(Calendar.MONTH, mm - 1);
		cal.set(Calendar.DATE,dd);
		cal.set(Calendar.YEAR, yyyy);
		
		Date date = new Date(cal.getTimeInMillis());
		return date;
	}

}

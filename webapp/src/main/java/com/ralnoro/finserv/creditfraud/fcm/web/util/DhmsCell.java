/*
 * Renders a cell value holding a count of seconds as zero-padded hours, minutes and seconds, with
 * a days part in front once the hours exceed 24; a value that does not parse as a long shows as an
 * empty cell.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.cell.AbstractCell;
import org.extremecomponents.table.core.TableModel;

/**
 * This cell converts a given number of seconds as days:hours:minutes:seconds.
 * 
 */
public class DhmsCell extends AbstractCell
{
	protected String getCellValue(TableModel model, Column column)
	{
		String value = column.getPropertyValueAsString();
	
		try {
			long valueLong = Long.parseLong(value);

			int hour = (int)valueLong / 3600;
			int min = ((int)valueLong%3600) / 60;
			int secs = ((int)valueLong%3600) % 60;

			String returnValue = "";
			// if hour > 24, break into days and remaining hours
			int day = 0;
			// Worked example: 90061 seconds gives 25 hours, 1 minute and 1 second, so days becomes
			// 1, hours 1, and the cell reads 1:01:01:01.
			if (hour > 24) {
				day = hour / 24;
				hour = hour % 24;
			}

			if (day > 0) {
				returnValue = day+":";
			}
			if (hour < 10) {
				returnValue += "0" + hour + ":";
			}
			else {
				returnValue += hour + ":";
			}
			if (min < 10) {
				returnValue += "0" + min + ":";
			}
			else {
				returnValue += min + ":";
			}
			if (secs < 10) {
				returnValue += "0" + secs;
			}
			else {
				returnValue += secs;
			}

			return returnValue;
		}
		catch(NumberFormatException e) {
			return "";
		}
		
	}

}

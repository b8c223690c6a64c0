/*
 * Renders a cell value holding a count of seconds as hours, minutes and seconds, padding each part
 * below 10 with a leading zero; hours are not folded into days, and a value that does not parse as
 * a long shows as empty.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.cell.AbstractCell;
import org.extremecomponents.table.core.TableModel;

/**
 * This cell converts a given number of seconds as hours:minutes:seconds.
 * 
 */
public class HoursCell extends AbstractCell
{
	protected String getCellValue(TableModel model, Column column)
	{
		String value = column.getPropertyValueAsString();
	
		try {
			long valueLong = Long.parseLong(value);

			// For example 3725 seconds gives 1 hour, 2 minutes and 5 seconds, printed as 01:02:05.
			int hour = (int)valueLong / 3600;
			int min = ((int)valueLong%3600) / 60;
			int secs = ((int)valueLong%3600) % 60;

			String returnValue = "";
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

/*
 * Renders an hour, time, date or timestamp cell after shifting it by a minute offset taken from
 * the column format. It uses time, date and date-time patterns read from the table context.
 * Without a parse setting the value is an hour of day placed on today's date. Otherwise the parse
 * setting names the input kind and output kind, separated by a comma. A null value yields an empty
 * cell.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.cell.AbstractCell;
import org.extremecomponents.table.context.Context;
import org.extremecomponents.table.core.RetrievalUtils;
import org.extremecomponents.table.core.TableModel;

/**
 * Shifts an hour, time, date or timestamp value by the minute offset given as the column format
 * and prints it in the configured time, date or date-time format.
 * 
 */
public class LocalTime extends AbstractCell
{
	protected String getCellValue(TableModel model, Column column)
	{
	  
		Context context = model.getContext();
    	
		String  dateFormat = (String) RetrievalUtils.retrieve(context, "dateFormat"),
				timeFormat = (String) RetrievalUtils.retrieve(context, "timeFormat"),
				dateTimeFormat = (String) RetrievalUtils.retrieve(context, "dateTimeFormat");
		
		String retVal = "";
		String[] types = null;
		Format  year = new SimpleDateFormat("yyyy"),
				month = new SimpleDateFormat("MM"),
				day = new SimpleDateFormat("dd"),
				hour = new SimpleDateFormat("HH"),
				minutes = new SimpleDateFormat("mm"),
				seconds = new SimpleDateFormat("ss");
		
		if(column.getPropertyValue() != null){
			
			Calendar local = new GregorianCalendar();
			int y = local.get(Calendar.YEAR),
				m = local.get(Calendar.MONTH),
				d = local.get(Calendar.DATE),
				h = local.get(Calendar.HOUR_OF_DAY),
				min = local.get(Calendar.MINUTE), 
				secs = 0,
				tz = 0,
				mins = 0;
			
			if(column.getFormat() != null){
				// The offset is subtracted: it splits into whole hours and leftover minutes, both
				// negated. For 330, tz is -5 and mins -30, taking off 5h30m; for -90, truncating
				// division gives tz 1 and mins 30.
				tz = (Integer.parseInt(column.getFormat())) / 60 * -1;
				mins = (Integer.parseInt(column.getFormat())) % 60 * -1;
			}
			
			if(column.getParse() != null){
				types=column.getParse().split(",");
			}
		
			// Hour-only mode: for value 23 and format -120 the calendar rolls to 01:00 on the next
			// day before formatting with timeFormat.
			if(types == null){
				Format formatter = new SimpleDateFormat(timeFormat);
					int hr = (Integer.parseInt(column.getPropertyValueAsString()));
					local.set(Calendar.HOUR_OF_DAY, hr);
					local.set(Calendar.MINUTE, 0);
					local.set(Calendar.SECOND, 0);
					local.add(Calendar.HOUR_OF_DAY,tz);
					local.add(Calendar.MINUTE,mins);
					retVal = formatter.format(local.getTime());
			}else {
			
				// The first parse entry picks which fields come from the value. Year and month are
				// read only for date or timestamp, with month made zero-based for Calendar. A date
				// keeps the current hour and minute with seconds at zero.
				if("timestamp".equals(types[0]) || "date".equals(types[0])){
							y = Integer.parseInt(year.format(column.getPropertyValue()));
							m = Integer.parseInt(month.format(column.getPropertyValue())) - 1;
							d = Integer.parseInt(day.format(column.getPropertyValue()));
							 if("timestamp".equals(types[0])){
									h = Integer.parseInt(hour.format(column.getPropertyValue()));
									min = Integer.parseInt(minutes.format(column.getPropertyValue()));
									secs = Integer.parseInt(seconds.format(column.getPropertyValue()));
							}		
				}else{
					
					h = Integer.parseInt(hour.format(column.getPropertyValue()));
					min = Integer.parseInt(minutes.format(column.getPropertyValue()));
					secs = Integer.parseInt(seconds.format(column.getPropertyValue())); 
				}
			
				local.set(y,m,d, h, min, secs);
				local.add(Calendar.HOUR_OF_DAY,tz);
				local.add(Calendar.MINUTE,mins);
				
				// The second parse entry picks the output. fullTime prints unpadded H:m:s such as
				// 9:5:7, and an unknown entry leaves the cell empty. The parse setting needs two
				// entries, or reading types[1] throws.
				if("time".equals(types[1])){
					Format formatter = new SimpleDateFormat(timeFormat);
					retVal = formatter.format(local.getTime());
				}
				if("fullTime".equals(types[1])){
					retVal = local.get(Calendar.HOUR_OF_DAY) + ":"+ Integer.toString(local.get(Calendar.MINUTE))  + ":" + Integer.toString(local.get(Calendar.SECOND));
				}
				if("date".equals(types[1])){
					Format formatter = new SimpleDateFormat(dateFormat);
					retVal = formatter.format(local.getTime());
				}
				if("timestamp".equals(types[1])){
					Format formatter = new SimpleDateFormat(dateTimeFormat);
					retVal = formatter.format(local.getTime());
				}
			}
	}
		return retVal;
	}
}

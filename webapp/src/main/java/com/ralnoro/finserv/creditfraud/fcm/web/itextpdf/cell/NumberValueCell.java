/*
 * Turns raw cell strings into display text for a PDF table cell type that takes everything else
 * from TextValueCell. The static helpers cover number patterns, second counts shown as clock
 * durations, date and time values shifted by a minute offset and rendered with patterns read from
 * the request, and currency patterns. Each helper first replaces an empty value with "0". Apart
 * from the plain number helper, each logs failures caught in its try block and returns "" or the
 * raw value instead of throwing.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import com.lowagie.text.Font;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.util.ITextUtils;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NumberValueCell extends TextValueCell {

	private static final Log log = LogFactory.getLog(NumberValueCell.class);

	/**
	 * Both constructors pass all their arguments unchanged to TextValueCell.
	 */
	public NumberValueCell(String property, Object propertyValue, String format, String parse, String[] calc, String[] calcTitle, String alias, String title, int position) {
		super(property, propertyValue, format, parse, calc, calcTitle, alias, title, position);
	}
	
	public NumberValueCell(String property, Object propertyValue, String styleClass, String format, String parse, Font dataFont, String[] calc, String[] calcTitle, float colWidth, boolean isFirstColumn, boolean isLastColumn, boolean isDate, boolean isDateTime, boolean isNumber, boolean isCurrency, String alias, String title, boolean escapeAutoFormat, int position) {
		super(property, propertyValue, styleClass, format, parse, dataFont, calc, calcTitle, colWidth, isFirstColumn, isLastColumn, isDate, isDateTime, isNumber, isCurrency, alias, title, escapeAutoFormat, position);
	}

	/**
	 * An empty value becomes "0" and is then formatted by ITextUtils.formatNumber with the given
	 * pattern and locale.
	 */
	public static String getCellValue(Locale locale, String value, String format, String parse) {		
		if (StringUtil.isEmpty(value))
			value = "0";
				
		if (StringUtils.isNotBlank(value)) {
			value = ITextUtils.formatNumber(format, value, locale);
			
		}
		return value;
	}
	
	/**
	 * Treats value as a count of seconds, made whole with the "###0" pattern, and renders
	 * zero-padded HH:MM:SS. For example, 3725 gives 1, 2 and 5, so "01:02:05". Hours do not wrap
	 * at 24, and any failure is logged and yields "".
	 */
	public static String getCellValue(Locale locale, String value) {
		if (StringUtil.isEmpty(value))
			value = "0";
		
		try {
			long valueLong = Long.parseLong(ITextUtils.formatNumber("###0", value));
			
			int hour = (int)valueLong / 3600;
			int min =  (int)valueLong % 3600 / 60;
			int secs = (int)valueLong % 3600 % 60;

			String returnValue = "";
			if(hour < 10){
				returnValue += "0"+hour+":";
			} else{
				returnValue += hour+":";
			}
			if(min < 10){
				returnValue += "0"+min+":";
			}else{
				returnValue += min+":";
			}
			if(secs < 10){
				returnValue += "0"+secs;
			}else{
				returnValue += secs;
			}
			
			return returnValue;
			
		} catch (Exception e) {
			log.error("Error in NumberValueCell class getCellValue(Locale locale, String value) method "+  e.getMessage());
			return "";
		}
	}

	/**
	 * Shifts a time by a minute offset given in format and renders it with the request's
	 * dateFormat, timeFormat or dateTimeFormat pattern. With parse null, value is an hour of
	 * today's date. Otherwise parse is "source,target": source picks which fields come from
	 * dateValue and target picks the output style. Exceptions inside the try are logged and return
	 * value as it is.
	 */
	public static String getCellValue(HttpServletRequest req, Locale locale, String value, Date dateValue, String format, String parse) {

		String dateFormat = req.getParameter("dateFormat");
		String timeFormat = req.getParameter("timeFormat");
		String dateTimeFormat = req.getParameter("dateTimeFormat");
		String retVal ="";
		String[] types=null;

		if (StringUtil.isEmpty(value))
			value = "0";

		if (StringUtil.isEmpty(format))
			format = "0";
	
		Format year = new java.text.SimpleDateFormat("yyyy");
		Format month = new java.text.SimpleDateFormat("MM");
		Format day = new java.text.SimpleDateFormat("dd");
		Format hour = new java.text.SimpleDateFormat("HH");		
		Format minutes = new java.text.SimpleDateFormat("mm");
		Format seconds = new java.text.SimpleDateFormat("ss");
	
		if(! "".equals(value)) {
	        Calendar local = new GregorianCalendar();
	        int y = local.get(Calendar.YEAR);
	        int m = local.get(Calendar.MONTH);
	        int d = local.get(Calendar.DATE);
	        int h = local.get(Calendar.HOUR_OF_DAY);		        
	        int min = local.get(Calendar.MINUTE);
	        int secs = 0;
	        
	        // format is parsed outside the try, so a non-numeric offset throws to the caller. The
	        // offset is subtracted: "300" gives tz -5 and mins 0, and "-330" gives tz 5 and mins
	        // 30.
	        int tz = (Integer.parseInt(format)/60)*-1;
	        int mins = (Integer.parseInt(format)%60)*-1;
	        
	        if(parse != null)
	        	types = parse.split(",");
		try {
				// For example, value "14" with format "300" sets 14:00:00 on today's date and
				// moves it back to 09:00:00 before formatting with timeFormat.
				if( types == null)
				{
					Format formatter = new java.text.SimpleDateFormat(timeFormat);
					int hr = Integer.parseInt(value);
					local.set(Calendar.HOUR_OF_DAY,hr);
					local.set(Calendar.MINUTE,0);
					local.set(Calendar.SECOND,0);
					local.add(Calendar.HOUR_OF_DAY, tz);
					local.add(Calendar.MINUTE, mins);
					retVal = formatter.format(local.getTime());				
				}
			    else{				    
				    // "timestamp" and "date" take the date from dateValue, and timestamp also
				    // takes the time. Any other source takes only the time and keeps today's date.
				    // A "date" source keeps the current hour and minute with zero seconds. The
				    // month is lowered by one because Calendar months start at 0.
				    if("timestamp".equals(types[0]) || "date".equals(types[0]))
				    {
				    	y = Integer.parseInt(year.format(dateValue));				    	
			    		m = Integer.parseInt(month.format(dateValue))-1;
						d = Integer.parseInt(day.format(dateValue));
						
						if("timestamp".equals(types[0]))
						{
							h = Integer.parseInt(hour.format(dateValue));						
							min = Integer.parseInt(minutes.format(dateValue));
							secs = Integer.parseInt(seconds.format(dateValue));
						}
				    } else {
				    		h = Integer.parseInt(hour.format(dateValue));						
							min = Integer.parseInt(minutes.format(dateValue));
							secs = Integer.parseInt(seconds.format(dateValue));
					}
				    
				    local.set(y,m,d,h,min,secs);
			        // An offset under one hour leaves tz at 0, so the default zone's raw offset is
			        // used instead. It is applied only when its whole-hour part is negative:
			        // -18000000 ms gives -18000 s, 0 minutes and -5 hours.
			        if(tz == 0)
			        {
			        	int gmtTz = local.get(Calendar.ZONE_OFFSET)/1000;
			        	int gmtTzMins = (gmtTz%3600)/60;
			        	gmtTz = gmtTz/3600;
			        	
			        	if(gmtTz < 0)
			        	{
			    			local.add(Calendar.HOUR_OF_DAY, gmtTz);
			    			local.add(Calendar.MINUTE, gmtTzMins);
			        	}
			        }
			        else
			        {
			        	local.add(Calendar.HOUR_OF_DAY, tz);
			        }
			        // The minute part of the offset is added in both branches.
			        local.add(Calendar.MINUTE, mins);
				    
				    // Each target is tested in turn, and an unknown target leaves "". A parse with
				    // fewer than two entries throws and returns value. fullTime output is
				    // unpadded, for example "9:5:7".
				    if("time".equals(types[1]))
				    {
						Format formatter = new java.text.SimpleDateFormat(timeFormat);	
						retVal = formatter.format(local.getTime());
				    } if ("fullTime".equals(types[1]))
					{
					    retVal = local.get(Calendar.HOUR_OF_DAY) + ":" + Integer.toString(local.get(Calendar.MINUTE))+ ":" + Integer.toString(local.get(Calendar.SECOND));
					}
					if("date".equals(types[1]))
					{
						Format formatter = new java.text.SimpleDateFormat(dateFormat);
						retVal = formatter.format(local.getTime());

					} if("timestamp".equals(types[1]))
					{
						Format formatter = new java.text.SimpleDateFormat(dateTimeFormat);
						retVal = formatter.format(local.getTime());						
					}
	        }

			} catch (Exception ex) {
				log.error("Error in NumberValueCell class getCellValue(HttpServletRequest req, Locale locale, String value, String format, String parse) method "+  ex.getMessage());
				return value;
			}		
		}
		return retVal;
	}

	/**
	 * Works like the locale version but rounds a decimal count of seconds and prefixes whole days
	 * once hours exceed 24. For example, 90061 gives 25:01:01, then day 1 and hour 1, so
	 * "1:01:01:01". Exactly 24 hours stays "24:00:00", and a failure returns the input.
	 */
	public static String getCellValue(String value) {
		if (StringUtil.isEmpty(value))
			value = "0";
		
		try {
			long valueLong = Math.round(Double.parseDouble(value));
			
			int hour = (int)valueLong / 3600;
			int min =  (int)valueLong % 3600 / 60;
			int secs = (int)valueLong % 3600 % 60;
			String returnValue = "";
			int day = 0;
			
			if(hour > 24) {
				day = (hour / 24);
				hour = hour % 24;
			}
			
			if(day > 0) {
				returnValue = day + ":";
			}
			
			if(hour < 10){
				returnValue += "0"+hour+":";
			} else{
				returnValue += hour+":";
			}
			if(min < 10){
				returnValue += "0"+min+":";
			}else{
				returnValue += min+":";
			}
			if(secs < 10){
				returnValue += "0"+secs;
			}else{
				returnValue += secs;
			}
			
			return returnValue;
			
		} catch (Exception e) {
			log.error("Error in NumberValueCell class getCellValue(String value) method "+  e.getMessage() );
			return value;
		}
	}
	
	/**
	 * Builds a DecimalFormat from format with '#' and ',' removed and its first character quoted
	 * as a literal. So "$#,##0.00" becomes "'$'0.00", and "1234.5" prints "$1234.50" where the
	 * default locale uses a dot for decimals. An empty or null format throws and returns value
	 * unchanged.
	 */
	public static String getCurrencyFormat(String value, String format, Locale currentLocale) {
		
		if (StringUtil.isEmpty(value))
			value = "0";
		String currencyFormat = format;

		if (currentLocale == null)
			currentLocale = new java.util.Locale("en", "US");

		try {
			currencyFormat = currencyFormat.replaceAll("#", "");
			currencyFormat = currencyFormat.replaceAll(",", "");
			currencyFormat =  currencyFormat.replace(currencyFormat.substring(0, 1), "'" + currencyFormat.substring(0, 1) + "'");
			java.text.DecimalFormat currencyFormatter = new java.text.DecimalFormat(currencyFormat);
			String currencyOut = currencyFormatter.format(new Double(value));
			return currencyOut;
		} catch (Exception ex) {
			log.error("Error in NumberValueCell class getCurrencyFormat(String value, Locale currentLocale) method "+ex.getMessage());
			return value;
		}
	}

}

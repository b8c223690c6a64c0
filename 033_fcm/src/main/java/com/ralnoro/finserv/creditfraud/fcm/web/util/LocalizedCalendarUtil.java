/*
 * Picks one supported locale from the locales the browser sent and stores calendar settings for it
 * as request attributes for a JSP to read. These are the first weekday, whether the month follows
 * the year in the date pattern, month and short weekday names joined with commas, and four label
 * texts from the resource bundle. The private constructor keeps this static helper from being
 * instantiated.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to retrieve localized resources for the calendar
 * 
 */
public class LocalizedCalendarUtil {
    
	private static final Log log = LogFactory.getLog(LocalizedCalendarUtil.class);
	
	/**
	 * Set request based values for use on jsp
	 * 
	 * @param request
	 * 
	 */	
	@SuppressWarnings("unchecked")
	public static void configureRequest(HttpServletRequest request) {
		
		List<Locale> locales = Collections.list(request.getLocales());
		Locale locale = ResourceBundleUtil.getSupportedLocale(locales);
		
		SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, locale);
		// Calendar numbers weekdays from 1 for Sunday, so subtracting 1 gives a zero-based index;
		// a Monday start (2) is stored as 1.
		int firstDayOfWeek = df.getCalendar().getFirstDayOfWeek() - 1;
		request.setAttribute("calendarFirstDayOfWeek", firstDayOfWeek);
		
		String pattern = df.toPattern();
		// Compares the first M with the first Y in the upper-cased full pattern; for a pattern
		// such as y-MM-dd, M sits at 2 and Y at 0, giving true.
		boolean showMonthAfterYear = (pattern.toUpperCase().indexOf("M") > 
									  pattern.toUpperCase().indexOf("Y"));
		request.setAttribute("calendarShowMonthAfterYear", showMonthAfterYear);
		
		String monthNames = StringUtils.join(df.getDateFormatSymbols().getMonths(), ',');
		request.setAttribute("calendarMonthNames", monthNames);
		
		
		// The short weekday array is indexed by the Calendar constants 1 to 7 with index 0 unused,
		// so the loop emits names from Sunday to Saturday.
		String[] dayNames = df.getDateFormatSymbols().getShortWeekdays();
		StringBuilder weekDays = new StringBuilder();
	    for (int i = 1; i < 8; ++i) {
	    	 weekDays.append(dayNames[i]).append(',');
	    }
		request.setAttribute("calendarDayNames", weekDays.toString());

		
		request.setAttribute("calendarButtonLabel",
							 ResourceBundleUtil.getString("fcm.calendar.button.label.txt", locale));
		request.setAttribute("calendarTimeLabel", 
				 			 ResourceBundleUtil.getString("fcm.calendar.time.label.txt", locale));
		request.setAttribute("calendarHoursLabel",
	 			 			 ResourceBundleUtil.getString("fcm.calendar.hours.label.txt", locale));
		request.setAttribute("calendarMinutesLabel",
	 			 			 ResourceBundleUtil.getString("fcm.calendar.minutes.label.txt", locale));

	}
	
	private LocalizedCalendarUtil() {}
	
}

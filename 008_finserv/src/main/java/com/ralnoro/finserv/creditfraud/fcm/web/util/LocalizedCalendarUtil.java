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
 * Extracts localized calendar information (days of week, first day of week, month order, etc.)
 * and makes it available to the request.
 */
public class LocalizedCalendarUtil {
	private static final Log log = LogFactory.getLog(LocalizedCalendarUtil.class);
	
	/**
	 * Configures the specified request with attributes for localizing the
	 * calendar component.
	 * @param request The request to store the calendar attributes in.
	 */
	public static void configureRequest(HttpServletRequest request) {
		// Get all possible locales and figure out most appropriate to employ
		List<Locale> locales = Collections.list(request.getLocales());
		Locale locale = ResourceBundleUtil.getSupportedLocale(locales);		
		// The cast relies on getDateInstance returning a SimpleDateFormat for this locale, since
		// toPattern below needs one.
		SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.FULL,locale);
    	// first day of week for calendar (0=Sunday,1=Monday)
		int firstDayOfWeek = df.getCalendar().getFirstDayOfWeek()-1; // -1 because javascript dates are zero based
		// Calendar numbers days from SUNDAY=1, so a Monday-first locale gives 2-1=1 here and a
		// Sunday-first one gives 0.
		request.setAttribute("calendarFirstDayOfWeek",firstDayOfWeek);
		// determine if Month is followed by Year
		String pattern = df.toPattern();
		// Compares the first M with the first y after upper-casing the full-date pattern. For
		// "EEEE, MMMM d, y" M is at 6 and Y at 14, so false; for "y年M月d日" it is true.
		boolean showMonthAfterYear = pattern.toUpperCase().indexOf("M") > pattern.toUpperCase().indexOf("Y");
		request.setAttribute("calendarShowMonthAfterYear",showMonthAfterYear);
		// month names in full-month format
		String monthNames = StringUtils.join(df.getDateFormatSymbols().getMonths(),',');
		// getMonths has 13 entries for the Gregorian calendar and the last is empty, so this
		// string ends with a comma. The same holds for the short names below.
		request.setAttribute("calendarMonthNames",monthNames);
		// day names in short-day format (Sunday - first day)
		String[] dayNames = df.getDateFormatSymbols().getShortWeekdays();
		StringBuilder weekDays = new StringBuilder();
		// Weekday arrays are indexed by Calendar day constants with slot 0 empty, so 1..7 always
		// yields Sunday first, whatever firstDayOfWeek is.
		for (int i=1; i<8; ++i) {
			if (i!=1) weekDays.append(',');
			weekDays.append(dayNames[i]);
		}
		request.setAttribute("calendarDayNames",weekDays.toString());
		// button name & time label info
		request.setAttribute("calendarButtonLabel",ResourceBundleUtil.getString("fcm.calendar.button.label.txt",locale));
		request.setAttribute("calendarTimeLabel",ResourceBundleUtil.getString("fcm.calendar.time.label.txt",locale));
		request.setAttribute("calendarHoursLabel",ResourceBundleUtil.getString("fcm.calendar.hours.label.txt",locale));
		request.setAttribute("calendarMinutesLabel",ResourceBundleUtil.getString("fcm.calendar.minutes.label.txt",locale));
		
		// short month names
		monthNames = StringUtils.join(df.getDateFormatSymbols().getShortMonths(),',');
		request.setAttribute("calendarShortMonthNames",monthNames);
		// day names in full-day format (Sunday - first day)
		dayNames = df.getDateFormatSymbols().getWeekdays();
		weekDays = new StringBuilder();
		for (int i=1; i<8; ++i) {
			if (i!=1) weekDays.append(',');
			weekDays.append(dayNames[i]);
		}
		request.setAttribute("calendarFullDayNames",weekDays.toString());
		// AM/PM designations
		String AmPm = StringUtils.join(df.getDateFormatSymbols().getAmPmStrings(),',');
		request.setAttribute("calendarAmPm",AmPm);
	}
    private LocalizedCalendarUtil() {
    }
}

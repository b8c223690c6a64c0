/*
 * Prepares a date picker's localized settings by storing them as request attributes before a page
 * renders. configureRequest picks a supported locale from the request's preferred locales and
 * takes the FULL-style date format for that locale. From that format it derives the first day of
 * week, whether the month follows the year, and comma-joined month, weekday and AM/PM names. It
 * also adds four label texts from the resource bundle, and holds no state between calls.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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

public class LocalizedCalendarUtil {
    /**
     * Log for this class.
     */
    private static final Log log = LogFactory.getLog(LocalizedCalendarUtil.class);

    /**
     * Supply navigation bar info for calendar in request.
     *
     * @param request the request that receives the calendar attributes
     */
    public static void configureRequest(HttpServletRequest request) {
        ResourceBundleUtil	resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
        
        // getLocales lists the Accept-Language locales in preference order, or the server default
        // locale when the header is absent.
        List<Locale> locales = Collections.list(request.getLocales());
    
        Locale locale = ResourceBundleUtil.getSupportedLocale(locales);
        
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, locale);

        //set first day of week
        int firstDayOfWeek = df.getCalendar().getFirstDayOfWeek() - 1;
        // Calendar numbers Sunday as 1, so subtracting one stores a 0-based day with Sunday as 0;
        // a Monday-first locale stores 1.
        request.setAttribute("calendarFirstDayOfWeek", firstDayOfWeek);

        //set month/week order
        String pattern = df.toPattern();
        // Compares the first M with the first Y after uppercasing: the English pattern EEEE, MMMM
        // d, y has M first and gives false, while a pattern that starts with y and then M gives
        // true.
        boolean showMonthAfterYear = (pattern.toUpperCase().indexOf("M") > pattern.toUpperCase().indexOf("Y"));
        request.setAttribute("calendarShowMonthAfterYear", showMonthAfterYear);

        //dropdown months names are in 1-12 order
        String monthNames = StringUtils.join(df.getDateFormatSymbols().getMonths(), ',');
        // For a Gregorian calendar getMonths holds a 13th, empty entry, so the joined string ends
        // with a comma.
        request.setAttribute("calendarMonthNames", monthNames);

        //dropdown days of week in 1-7 order (sun - sat)
        String[] dayNames = df.getDateFormatSymbols().getShortWeekdays();

        StringBuilder weekDays = new StringBuilder();
        // Index 0 of the weekday arrays is empty and entries 1 to 7 run from Calendar.SUNDAY to
        // SATURDAY, so the loop starts at 1 and puts commas only between names.
        for (int i = 1; i < 8; i++) {
            if (i != 1) {
                weekDays.append(',');
            }

            weekDays.append(dayNames[i]);
        }

        request.setAttribute("calendarDayNames", weekDays.toString());
        
        request.setAttribute("calendarButtonLabel", resourceBundleUtil.getString("fcm.calendar.button.label.txt", locale));
        request.setAttribute("calendarTimeLabel", resourceBundleUtil.getString("fcm.calendar.time.label.txt", locale));
        request.setAttribute("calendarHoursLabel", resourceBundleUtil.getString("fcm.calendar.hours.label.txt", locale));
        request.setAttribute("calendarMinutesLabel", resourceBundleUtil.getString("fcm.calendar.minutes.label.txt", locale));
    
        monthNames = StringUtils.join(df.getDateFormatSymbols().getShortMonths(), ',');
        request.setAttribute("calendarShortMonthNames", monthNames);
        
        dayNames = df.getDateFormatSymbols().getWeekdays();

        weekDays = new StringBuilder();
        // Same join as above, using the full weekday names.
        for (int i = 1; i < 8; i++) {
            if (i != 1) {
                weekDays.append(',');
            }

            weekDays.append(dayNames[i]);
        }

        request.setAttribute("calendarFullDayNames", weekDays.toString());
        String AmPm =  StringUtils.join(df.getDateFormatSymbols().getAmPmStrings(), ',');
        // For English this is AM,PM.
        request.setAttribute("calendarAmPm", AmPm);

    }

    /**
     * Utility class; not instantiated.
     */
    private LocalizedCalendarUtil() {
    }
}

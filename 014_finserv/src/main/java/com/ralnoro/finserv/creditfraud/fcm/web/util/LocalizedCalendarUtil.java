package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is not very elegant way of doing this, but will not have to maintain a lot of complicated logic.
 * The (JavaScript) calendar requires:
 * - <b>firstDayOfWeek</b> - first day of the week is Sunday for en_US, but it is Monday on most
 *                           European countries (Monday==1)
 * - <b>showMonthAfterYear</b> - month is shown after year. Date format for en_US is M/d/yy,
 *                               but year is shown after month for most European countries (dd/mm/yyyy)
 * - month names (full and/or abbreviated)
 * - day names (full and/or abbreviated)
 * So, basically all that information is in date format. No need to have any complicated calendar logic,
 * other than firstDayOfWeek that will use SimpleDateInstance (not the most performant solution, but
 * works good enough).
 */
public class LocalizedCalendarUtil {
    /**
     * Logger
     */
    private static final Logger log = LogManager.getLogger(LocalizedCalendarUtil.class);

    /**
     * Writes calendar-related parameters to given request object.
     *
     * @param request request object
     */
    public static void configureRequest(
        final HttpServletRequest request) {
        ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
        List<Locale> locales = Collections.list(request.getLocales());
        Locale locale = ResourceBundleUtil.getSupportedLocale(locales);
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, locale);
        int firstDayOfWeek = df.getCalendar().getFirstDayOfWeek() - 1;
        request.setAttribute("calendarFirstDayOfWeek", firstDayOfWeek);
        String pattern = df.toPattern();
        boolean showMonthAfterYear = pattern.toUpperCase().indexOf("M") > pattern.toUpperCase().indexOf("Y");
        request.setAttribute("calendarShowMonthAfterYear", showMonthAfterYear);
        String monthNames = StringUtils.join(df.getDateFormatSymbols().getMonths(), ',');
        request.setAttribute("calendarMonthNames", monthNames);
        String[] dayNames = df.getDateFormatSymbols().getShortWeekdays();
        StringBuilder weekDays = new StringBuilder();
        for (int i = 1; i < 8; i++) {
            if (i != 1) {
                weekDays.append(',');
            }
            weekDays.append(dayNames[i]);
        }
        request.setAttribute("calendarDayNames", weekDays.toString());
        request.setAttribute("calendarButtonLabel", resourceBundleUtil.getString("fcm.calendar.button.label.txt",
                locale));

        request.setAttribute("calendarTimeLabel", resourceBundleUtil.getString("fcm.calendar.time.label.txt",
                locale));

        request.setAttribute("calendarHoursLabel", resourceBundleUtil.getString("fcm.calendar.hours.label.txt",
                locale));

        request.setAttribute("calendarMinutesLabel", resourceBundleUtil.getString("fcm.calendar.minutes.label.txt",
                locale));

        monthNames = StringUtils.join(df.getDateFormatSymbols().getShortMonths(), ',');
        request.setAttribute("calendarShortMonthNames", monthNames);
        dayNames = df.getDateFormatSymbols().getWeekdays();
        weekDays = new StringBuilder();
        for (int i = 1; i < 8; i++) {
            if (i != 1) {
                weekDays.append(',');
            }
            weekDays.append(dayNames[i]);
        }
        request.setAttribute("calendarFullDayNames", weekDays.toString());
        String AmPm = StringUtils.join(df.getDateFormatSymbols().getAmPmStrings(), ',');
        request.setAttribute("calendarAmPm", AmPm);
    }

    private LocalizedCalendarUtil() {
    }
}

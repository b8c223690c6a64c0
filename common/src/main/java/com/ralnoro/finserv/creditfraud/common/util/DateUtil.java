package com.ralnoro.finserv.creditfraud.common.util;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class with assorted static methods to convert <code>String</code> <--> <code>Date</code>.
 *
 */
public class DateUtil {

    // the application default pattern for a time
    private static final String TIME_PATTERN = "h:mm a z";
    
    // A TimeZone instance for GMT not necessarily the system default timezone.
    public static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");

    /**
     * Private constructor.
     */
    private DateUtil() {
        // Do not allow any instances of this class.
    }

    /**
     * Convert a java.util.Date object into a human readable String object
     * using the default timezone and locale.
     * @param aDate a date object
     * @return a String object that contains the date being
     *         formatted as a human readable String.
     */
    public static String convertToString(java.util.Date aDate) {
        // Uses the JVM default zone and locale as they are at the time of the call.
        return convertToString(aDate, TimeZone.getDefault(), Locale.getDefault());
    }

    /**
     * Convert a java.util.Date object into a human readable String object
     * using the TimeZone and Locale that are passed in.
     * @param aDate a date object
     * @return a String object that contains the date being
     *         formatted and converted into the correct TimeZone as a
     *         human readable String using the Locale.
     */
    public static String convertToString(java.util.Date aDate, TimeZone tz, Locale locale) {
        // A null date returns a single space, not null or "".
        String sDate = " ";

        if (aDate != null) {
            // Locale-dependent DEFAULT date style, with no time of day in the output.
            DateFormat df = DateFormat.getDateInstance(DateFormat.DEFAULT, locale);

            // The DF will only output in the TZ of the JVM so we must
            // set the TZ before doing the format.
            df.setTimeZone(tz);
            sDate = df.format(aDate);
        }

        return sDate;
    }

    /**
     * Convert a java.util.Date object into a String object using the passed
     * pattern and the JVM default timezone and locale.
     * @param aDate a date object
     * @return a String object that contains the date being
     *         formatted using the passed in pattern.
     */
    public static String convertToString(java.util.Date aDate, String format) {
        return convertToString(aDate, format, TimeZone.getDefault(), Locale.getDefault());
    }

    /**
     * Convert a java.util.Date object into a human readable String object
     * using the TimeZone and Locale that are passed in.
     * @param aDate a date object
     * @return a String object that contains the date being
     *         formatted and converted into the correct TimeZone using the passed in pattern
     */
    public static String convertToString(java.util.Date aDate, String format, TimeZone tz, Locale locale) {
        // A null date returns " ".
        String sDate = " ";

        if (aDate != null) {
            // A new formatter per call, because SimpleDateFormat is not thread-safe and must not
            // be shared.
            SimpleDateFormat sdf = new SimpleDateFormat(format, locale);

            // The date formatter always uses the default/local timezone.  To make sure the date is formatted correctly
            // we need to set the timezone.
            sdf.setTimeZone(tz);
            sDate = sdf.format(aDate);
        }

        return sDate;
    }

    /**
     * Convert a java.sql.Time object into a String.
     * @param time the time to convert.
     * @return a String object in the default pattern.
     */
    public static String convertToString(Time time) {
        String formatted = " ";
        if (time != null) {
            // Pattern "h:mm a z" in the JVM default zone and locale. Example: "9:30 AM GMT" when
            // the default zone is GMT.
            formatted = new SimpleDateFormat(DateUtil.TIME_PATTERN).format(time);
        }
        return formatted;
    }

    /**
     * Convert a <code>String</code> object into a <code>Date</code>
     * object using the default timezone and locale.
     * @param sDate a date as a String object
     * @return a date object that was formatted and converted into
     *         the correct TimeZone as a human readable String using
     *         the Locale.
     */
    public static Date convertToDate(String sDate) {
        return convertToDate(sDate, TimeZone.getDefault(), Locale.getDefault());
    }

    /**
     * Convert a <code>String</code> object into a <code>Date</code>
     * object using the TimeZone and Locale that are passed in.
     * @param sDate a date as a String object
     * @param locale the Locale that the String object used
     * @return a date object that was formatted and converted into
     *         the correct TimeZone as a human readable String using
     *         the Locale.
     */
    public static Date convertToDate(String sDate, TimeZone tz, Locale locale) {
        // Returns null for null, empty or unparseable text. The ParseException is swallowed.
        Date aDate = null;

        try {
            if (sDate != null && sDate.length() > 0) {
                DateFormat df = DateFormat.getDateInstance(DateFormat.DEFAULT, locale);

                // The DF will only parse in the TZ of the JVM so we must
                // set the TZ before doing the parse.
                df.setTimeZone(tz);
                // Lenient parsing rolls out-of-range fields over into the next larger field
                // instead of rejecting them.
                df.setLenient(true);
                aDate = df.parse(sDate);
            }
        } catch (ParseException e) {
        }

        return aDate;
    }

    /**
     * Convert a <code>String</code> object into a <code>Date</code>
     * object using the default TimeZone.
     * @param sDate a date as a String object
     * @param format a String object containing the SimpleDateFormat mask
     *               that should be used
     * @return a date object that was formatted and converted into
     *         the correct TimeZone as a human readable String using
     *         the Locale.
     */
    public static Date convertToDate(String sDate, String format) {
        // Parses in the JVM default zone. The mask is read with the default locale.
        return convertToDate(sDate, format, TimeZone.getDefault());
    }

    /**
     * Convert a <code>String</code> object into a <code>Date</code>
     * object.
     * @param sDate is a String object representing a date.
     * @param format a String object containing the SimpleDateFormat mask
     *               that should be used
     * @param tz the TimeZone that the date has to be converted into
     * @return a date object that was formatted and converted into
     *         the correct TimeZone as a human readable String using
     *         the Locale.
     */
    public static Date convertToDate(String sDate, String format, TimeZone tz) {
        return convertToDate(sDate, format, tz, Locale.getDefault());
    }

    /**
     * Convert a <code>String</code> object into a <code>Date</code>
     * object using the default TimeZone, reading month and day names in the given Locale.
     */
    public static Date convertToDate(String sDate, String format, Locale locale) {
        return convertToDate(sDate, format, TimeZone.getDefault(), locale);
    }

    /**
     * Convert a <code>String</code> object into a <code>Date</code>
     * object in the given TimeZone, reading month and day names in the given Locale.
     */
    public static Date convertToDate(String sDate, String format, TimeZone tz, Locale locale) {
        Date aDate = null;

        try {
            if (sDate != null && sDate.length() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat(format, locale);

                // The date formatter always uses the default/local timezone.  To make sure the date is parsed correctly
                // we need to set the timezone.
                sdf.setTimeZone(tz);
                // Lenient: with "HH:mm:ss", the text "25:00:00" parses as 01:00:00 on the
                // following day.
                sdf.setLenient(true);
                aDate = sdf.parse(sDate);
            }
        } catch (ParseException e) {
        }

        return aDate;
    }

    /**
     * Convert a time in milliseconds from the default time zone to UTC time.
     * @param milliseconds to convert into UTC.
     * @return the time in milliseconds as UTC.
     */
    public static long convertToTimeInMillisUTC(long milliseconds) {
        // Subtracts the default zone's offset at that instant. With a default zone of UTC+1, the
        // result is milliseconds minus 3600000. With UTC+0 it is unchanged.
        return milliseconds - TimeZone.getDefault().getOffset(milliseconds);
    }

    /**
     * Get the current time in milliseconds as UTC time.
     * @return the time in milliseconds as UTC.
     */
    public static long currentTimeInMillisUTC() {
        // Equals System.currentTimeMillis() only when the default zone's offset is zero at this
        // instant.
        return convertToTimeInMillisUTC(System.currentTimeMillis());
    }

    /**
     * Converts a date from one time zone to another time zone taking into
     * account DST adjustments.
     * @param date the date/time value to convert
     * @param currentTimeZone the TimeZone the date is currently in
     * @param newTimeZone the time zone to convert to
     * @return a Date object for the original Date object converted into
     *         the new TimeZone
     */
    public static Date convertTimeZoneOnly(java.util.Date date,
                                           TimeZone currentTimeZone,
                                           TimeZone newTimeZone) {
        // Get the date object in millis
        long millis = date.getTime();

        // Calculate difference between time zone offsets plus date's DST
        // adjustment.
        long newOffset = currentTimeZone.getOffset(millis) - newTimeZone.getOffset(millis);

        // Adjust millis by time zone difference
        long newMillis = millis + newOffset;

        // Return a new Date object with the adjusted millis value.
        return new Date(newMillis);
    }

    /**
     * Converts a date from default time zone to another time zone taking
     * into account DST adjustments.
     * @param date the date/time value to convert
     * @param newTimeZone the time zone to convert to
     * @return a Date object for the original Date object converted into
     *         the new TimeZone
     */
    public static Date convertTimeZoneOnly(Date date, TimeZone newTimeZone) {
        // Adds (default offset minus new offset), so the wall-clock reading in newTimeZone matches
        // the old reading in the default zone. Example: default UTC+1 and new UTC-5 adds 6 hours.
        // date must not be null.
        return convertTimeZoneOnly(date,
                TimeZone.getDefault(), newTimeZone);
    }

    /**
     * Sets the year, month and day of a date onto a timestamp, keeping the
     * timestamp's time of day.
     * @param dateTime timestamp object whose time of day is kept
     * @param date date object containing the date for the timestamp
     * @return timestamp object with updated date
     */
    public static Date setDateOnTimestamp(Date dateTime, Date date) {
        return setDateOnTimestamp(dateTime,
                date, TimeZone.getDefault());
    }

    /**
     * Sets the year, month and day of a date onto a timestamp, keeping the
     * timestamp's time of day.
     * @param dateTime timestamp object whose time of day is kept
     * @param date date object containing the date for the timestamp
     * @param tz the time zone of the time/Date objects
     * @return timestamp object with updated date
     */
    public static Date setDateOnTimestamp(Date dateTime, Date date, TimeZone tz) {
        // A null date returns dateTime unchanged, and that may itself be null.
        if (date == null) {
            // If we don't have a date object to work with, just return the
            // original timestamp object.
            return dateTime;
        }

        Calendar dateCal = Calendar.getInstance(tz);
        dateCal.setTime(date);

        Calendar dateTimeCal = Calendar.getInstance(tz);
        // clear() makes a null dateTime start from midnight on the epoch day in tz. The result is
        // then midnight of the given date.
        dateTimeCal.clear();

        if (dateTime != null) {
            dateTimeCal.setTime(dateTime);
        }

        // set the day of the month
        dateTimeCal.set(Calendar.DATE, dateCal.get(Calendar.DATE));

        // Calendar applies set fields together at getTime(), so the order of the day, year and
        // month calls does not cause rollover.
        dateTimeCal.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));

        // set the month
        dateTimeCal.set(Calendar.MONTH, dateCal.get(Calendar.MONTH));

        // All of year, month and day come from date as seen in tz. Time of day comes from dateTime
        // in tz.
        return dateTimeCal.getTime();
    }

    /**
     * Sets the time of day of a time object onto a timestamp, keeping the
     * timestamp's date.
     * @param dateTime the target timestamp to set the time on
     * @param time the object holding the time of day
     * @return a Date object with the time of day of <code>time</code>
     *         (in local time zone) and the date of <code>dateTime</code>.
     */
    public static Date setTimeOnTimestamp(Date dateTime, Date time) {
        return setTimeOnTimestamp(dateTime,
                time, TimeZone.getDefault());
    }

    /**
     * Sets the time of day of a time object (for a specific time zone) onto a
     * timestamp, keeping the timestamp's date.
     * @param dateTime the target timestamp to set the time on
     * @param time the object holding the time of day
     * @param tz the time zone to render the time objects in
     * @return a Date object with the time of day of <code>time</code>
     *         and the date of <code>dateTime</code>.
     */
    public static Date setTimeOnTimestamp(Date dateTime, Date time, TimeZone tz) {
        // A null time returns dateTime unchanged, even if that is null.
        if (time == null) {
            // If we don't have a time object to work with, just return the
            // original timestamp object
            return dateTime;
        }

        Calendar timeCal = Calendar.getInstance(tz);
        timeCal.setTime(time);

        Calendar dateTimeCal = Calendar.getInstance(tz);
        // With a null dateTime, the date part stays at the epoch day in tz.
        dateTimeCal.clear();

        if (dateTime != null) {
            dateTimeCal.setTime(dateTime);
        }

        // copy the time portion of the time calendar onto the calendar that
        // still contains the original date.
        dateTimeCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        dateTimeCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));

        // copy the time fields.
        dateTimeCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
        // Milliseconds are copied too, so the whole time of day carries over.
        dateTimeCal.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));

        return dateTimeCal.getTime();
    }

    /**
     * Sets the date to be the beginning of the day in the
     * time zone specified.
     * <p>
     * If the date is null, this method will return null.
     * @param date the date to set the time to.
     * @param tz the time zone to render the time in.
     *
     * @return the date with the time set to the beginning of the day.
     */
    public static Date setTimeToBeginningOfDay(Date date, TimeZone tz) {
        if (date != null) {
            // Null in, null out.
            return setTimeToBeginningOfDay(date.getTime(), tz);
        } else {
            return null;
        }
    }

    /**
     * Sets the date to be the beginning of the day in the
     * time zone specified.
     * @param millis the time in millis to set to the beginning of the day.
     * @param tz the time zone to render the time in.
     *
     * @return the date with the time set to the beginning of the day.
     */
    public static Date setTimeToBeginningOfDay(long millis, TimeZone tz) {
        // Midnight is taken in tz, not the JVM default zone.
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(millis);

        // wipe out the hour field.
        cal.set(Calendar.HOUR_OF_DAY, 0);

        // wipe out the minute field.
        cal.set(Calendar.MINUTE, 0);

        // wipe out the seconds field.
        cal.set(Calendar.SECOND, 0);

        // wipe out the millisecond field.
        cal.set(Calendar.MILLISECOND, 0);

        // The instant of local midnight in tz. It is the inclusive lower bound paired with
        // setTimeToEndOfDay.
        return cal.getTime();
    }

    /**
     * Sets the date to be the end of the day in the
     * time zone specified.  Milliseconds will be set to 999.
     * <p/>
     * If the date is null, this method will return null.
     * @param date the date to set the time to.
     * @param tz the time zone to render the time in.
     *
     * @return the date with the time set to the end of the day.
     */
    public static Date setTimeToEndOfDay(Date date, TimeZone tz) {
        if (date != null) {
            // Null in, null out.
            return setTimeToEndOfDay(date.getTime(), tz);
        } else {
            return null;
        }
    }

    /**
     * Sets the date to be the end of the day in the
     * time zone specified.  Milliseconds will be set to 999.
     * @param millis the time in millis to set to the end of the day.
     * @param tz the time zone to render the time in.
     *
     * @return the date with the time set to the end of the day.
     */
    public static Date setTimeToEndOfDay(long millis, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(millis);

        // set the hour field to its maximum.
        cal.set(Calendar.HOUR_OF_DAY, 23);

        // set the minute field to its maximum.
        cal.set(Calendar.MINUTE, 59);

        // set the seconds field to its maximum.
        cal.set(Calendar.SECOND, 59);

        // set the millisecond field to its maximum.
        cal.set(Calendar.MILLISECOND, 999);

        // 23:59:59.999 in tz. Together with setTimeToBeginningOfDay, an inclusive range covers
        // every millisecond of that day.
        return cal.getTime();
    }
}

package com.ralnoro.finserv.common.analysis.data.model.datetime;

import com.ralnoro.finserv.common.analysis.data.utils.TimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Utilities for converting to and from the core {@link ComparableDateTime} or
 * {@link DateTime} to the standard UTC format stored and retrieved
 * 
 * 
 */
public class DateTimeUtils {
    private DateTimeUtils() {
        // prevent construction
    }

    /**
     * Returns null when no period is given. Otherwise tsPeriod must be an ISO-8601 period such as
     * "P1D", or Period.parse throws.
     */
    public static DateTime getStartDt(DateTime endDt, String tsPeriod) {
        if (tsPeriod == null) {
            return null;
        }
        // not yet parsed
        Period p = Period.parse(tsPeriod);
        return TimeUtils.dateTimeFloor(endDt, p);
    }

    /**
     * With no offset this is the current instant in UTC. An offset is read as epoch milliseconds
     * in the JVM default zone, not in UTC.
     */
    public static DateTime getEndDt(Long tsOffset) {
        DateTime dt = DateTime.now(DateTimeZone.UTC);
        if (tsOffset != null) {
            dt = new DateTime(tsOffset);
        }
        return dt;
    }

    /**
     * Parse the timestamp into a UTC date and time
     * 
     * @param dateTime
     *            the UTC formatted DateTime or milliseconds since the epoch
     * @return the parsed DateTime
     */
    public static DateTime parse(String dateTime) {
        // All-digit text is taken as epoch milliseconds. A sign or decimal point fails isNumeric
        // and goes to the ISO parser. Digits beyond the long range make parseLong throw.
        if (StringUtils.isNumeric(dateTime)) {
            return parse(Long.parseLong(dateTime));
        }
        // Accepts a date with an optional time. Text without a zone is read as UTC.
        return DateTime.parse(dateTime, ISODateTimeFormat.dateOptionalTimeParser().withZoneUTC());
    }

    /**
     * Floor a {@link DateTime} to the specified accuracy
     * 
     * @param dateTime
     *            the date and time to floor
     * @param accuracy
     *            the accuracy
     * @return the floored DateTime
     */
    public static DateTime floor(DateTime dateTime, DateTimeAccuracy accuracy) {
        // A null accuracy floors to DAY.
        if (accuracy == null) {
            accuracy = DateTimeAccuracy.DEFAULT;
        }
        // Returns the same instance with its original zone. Every other accuracy returns a new
        // value in UTC.
        if (accuracy == DateTimeAccuracy.MILLISECOND) {
            return dateTime;
        }

        // Fields are read in the input's own zone and rebuilt in UTC. At HOUR, 14:37:52.123
        // becomes 14:00:00.000.
        int year = dateTime.getYear();
        int month = DateTimeConstants.JANUARY;
        int day = 1;

        int hour = 0;
        int minute = 0;
        int second = 0;
        int millisecond = 0;
        // each finer accuracy falls through to keep the coarser fields too
        switch (accuracy) {
        case SECOND:
            second = dateTime.getSecondOfMinute();
        case MINUTE:
            minute = dateTime.getMinuteOfHour();
        case HOUR:
            hour = dateTime.getHourOfDay();
        case DAY:
            day = dateTime.getDayOfMonth();
        case MONTH:
            month = dateTime.getMonthOfYear();
            break;
        // YEAR and the multi-year accuracies keep only the year, giving 1 January of that same
        // year, not the start of its decade or century.
        default:
            // all done
            break;
        }
        return new DateTime(year, month, day, hour, minute, second, millisecond, DateTimeZone.UTC);
    }

    /**
     * Increment a {@link DateTime} based on the accuracy
     * 
     * @param dateTime
     *            the dateTime to increment
     * @param accuracy
     *            the accuracy to increment by
     * @return the incremented DateTime
     */
    public static DateTime increment(DateTime dateTime, DateTimeAccuracy accuracy) {
        // A null accuracy steps by one day. MILLISECOND falls to the default and comes back
        // unchanged. plusMonths clamps to the month end, so day 31 plus one month lands on the
        // last day of a shorter month.
        if (accuracy == null) {
            accuracy = DateTimeAccuracy.DEFAULT;
        }
        switch (accuracy) {
        case SECOND:
            return dateTime.plusSeconds(1);
        case MINUTE:
            return dateTime.plusMinutes(1);
        case HOUR:
            return dateTime.plusHours(1);
        case DAY:
            return dateTime.plusDays(1);
        case MONTH:
            return dateTime.plusMonths(1);
        case YEAR:
            return dateTime.plusYears(1);
        case TEN_YEAR:
            return dateTime.plusYears(10);
        case FIFTY_YEAR:
            return dateTime.plusYears(50);
        case ONE_HUNDRED_YEAR:
            return dateTime.plusYears(100);
        default:
            return dateTime;
        }
    }

    /**
     * Increment a {@link DateTime} based on the accuracy
     * 
     * @param dateTime
     *            the dateTime to increment
     * @param interval
     *            the interval to increment by
     * @return the incremented DateTime
     */
    public static DateTime increment(DateTime dateTime, DateTimeInterval interval) {
        // A null interval steps by one YEAR, the interval default, not by one day. QUARTER is
        // three calendar months.
        if (interval == null) {
            interval = DateTimeInterval.DEFAULT;
        }
        switch (interval) {
        case SECOND:
            return dateTime.plusSeconds(1);
        case MINUTE:
            return dateTime.plusMinutes(1);
        case HOUR:
            return dateTime.plusHours(1);
        case DAY:
            return dateTime.plusDays(1);
        case WEEK:
            return dateTime.plusWeeks(1);
        case MONTH:
            return dateTime.plusMonths(1);
        case QUARTER:
            return dateTime.plusMonths(3);
        case YEAR:
            return dateTime.plusYears(1);
        case TEN_YEAR:
            return dateTime.plusYears(10);
        case FIFTY_YEAR:
            return dateTime.plusYears(50);
        case ONE_HUNDRED_YEAR:
            return dateTime.plusYears(100);
        default:
            return dateTime;
        }
    }

    /**
     * Decrement a {@link DateTime} based on the accuracy
     * 
     * @param dateTime
     *            the dateTime to decrement
     * @param accuracy
     *            the accuracy to decrement by
     * @return the decremented DateTime
     */
    public static DateTime decrement(DateTime dateTime, DateTimeAccuracy accuracy) {
        // Mirrors increment by accuracy. A null accuracy means one day, and MILLISECOND comes back
        // unchanged.
        if (accuracy == null) {
            accuracy = DateTimeAccuracy.DEFAULT;
        }
        switch (accuracy) {
        case SECOND:
            return dateTime.minusSeconds(1);
        case MINUTE:
            return dateTime.minusMinutes(1);
        case HOUR:
            return dateTime.minusHours(1);
        case DAY:
            return dateTime.minusDays(1);
        case MONTH:
            return dateTime.minusMonths(1);
        case YEAR:
            return dateTime.minusYears(1);
        case TEN_YEAR:
            return dateTime.minusYears(10);
        case FIFTY_YEAR:
            return dateTime.minusYears(50);
        case ONE_HUNDRED_YEAR:
            return dateTime.minusYears(100);
        default:
            return dateTime;
        }
    }

    /**
     * Convert the date to a UTC format string in ISODateFormat
     * 
     * @param dateTime
     *            the dateTime to convert to a ISO string
     * @param accuracy
     *            the accuracy of the DateTime
     * 
     * @return a ISODateFormat string or null if the dateTime is null
     */
    public static String toIsoDateFormatString(ComparableDateTime dateTime, DateTimeAccuracy accuracy) {
        // Only this overload accepts null. The DateTime overload needs a non-null dateTime.
        if (dateTime == null) {
            return null;
        }
        return toIsoDateFormatString(dateTime.getDateTime(), accuracy);
    }

    /**
     * Convert the date to a string in {@link ISODateTimeFormat#date()} for
     * day or coarser accuracies, otherwise in
     * {@link ISODateTimeFormat#dateTime()}
     * 
     * @param dateTime
     *            the dateTime to convert to a ISO string
     * @param accuracy
     *            the accuracy of the DateTime
     * 
     * @return the ISO formatted string
     */
    public static String toIsoDateFormatString(DateTime dateTime, DateTimeAccuracy accuracy) {
        // A null accuracy gives DAY, which is the date-only form. HOUR and finer give the full
        // date-time with millis and offset, in the value's own zone.
        if (accuracy == null) {
            accuracy = DateTimeAccuracy.DEFAULT;
        }
        switch (accuracy) {
        case DAY:
        case MONTH:
        case ONE_HUNDRED_YEAR:
        case FIFTY_YEAR:
        case TEN_YEAR:
        case YEAR:
            return dateTime.toString(ISODateTimeFormat.date());
        default:
            return dateTime.toString(ISODateTimeFormat.dateTime());
        }
    }

    /**
     * Extract a DateTime from an object where at the core a DateTime is
     * stored/retrieved in a standard {@link ComparableDateTime} format.
     * 
     * @param dtObject
     *            the object that contains/wraps a date time
     * @return the ComparableDateTime, or null if the object holds none
     */
    public static ComparableDateTime extractDateTime(Object dtObject) {
        // Strings go through the ComparableDateTime String constructor. Any other type, null
        // included, yields null.
        if (dtObject instanceof ComparableDateTime) {
            return (ComparableDateTime) dtObject;
        } else if (dtObject instanceof String) {
            return new ComparableDateTime((String) dtObject);
        }
        return null;
    }

    /**
     * Epoch milliseconds are read in UTC, unlike getEndDt, which uses the default zone.
     */
    public static DateTime parse(long timestamp) {
        return new DateTime(timestamp, DateTimeZone.UTC);
    }
}

package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.creditfraud.common.domain.EntityType;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A set of static methods that can be used to convert Java
 * data values back and forth between Strings and objects.
 *
 */
public class DataTypeConverter {
    /**
     * Date format string
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Time format String
     */
    public static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * Timestamp format string (date + 'T' + time)
     */
    public static final String TIMESTAMP_FORMAT = DATE_FORMAT + "'T'" + TIME_FORMAT;

    /**
     * Double format String
     */
    public static final String DOUBLE_FORMAT = "#.0#########";

    /**
     * Converts an ISO 8601-formatted date string to an object
     * of a Java type <code>java.util.Date</code>.
     * @param date the date string
     * @return Date object
     */
    public static Date parseDate(String date) {
        // Parsed in GMT, not the JVM zone, and leniently. Null, empty or unparseable input returns
        // null rather than throwing.
        return DateUtil.convertToDate(date, DATE_FORMAT, DateUtil.GMT_TIMEZONE);
    }

    /**
     * Converts a <code>Date</code> object into an ISO
     * 8601-formatted date string.
     * @param date Date object
     * @return the date String
     */
    public static String formatDate(Date date) {
        // A null date returns a single space " ". Output is in GMT.
        return DateUtil.convertToString(date, DATE_FORMAT, DateUtil.GMT_TIMEZONE, Locale.getDefault());
    }

    /**
     * Formats a timestamp in the yyyy-MM-dd'T'HH:mm:ss format.
     * @param timestamp <code>Date</code> object
     * @return the formatted timestamp
     */
    public static String formatTimestamp(Date timestamp) {
        // The output carries no zone suffix, so readers must assume GMT. Example:
        // "2000-01-01T12:00:00".
        return DateUtil.convertToString(timestamp, TIMESTAMP_FORMAT, DateUtil.GMT_TIMEZONE, Locale.getDefault());
    }

    /**
     * Converts an ISO 8601-formatted time string to an object
     * of type <code>java.util.Date</code>.
     * @param time time String
     * @return data Date object
     */
    public static Date parseTime(String time) {
        // Only a time of day is read, so the date part is the epoch day in GMT. Example:
        // "13:45:00" becomes 13:45 GMT on that day.
        return DateUtil.convertToDate(time, TIME_FORMAT, DateUtil.GMT_TIMEZONE);
    }

    /**
     * Converts a <code>Date</code> object into an ISO
     * 8601-formatted time string.
     * @param time Date object
     * @return the time string
     */
    public static String formatTime(Date time) {
        // A null time returns " ".
        return DateUtil.convertToString(time, TIME_FORMAT, DateUtil.GMT_TIMEZONE, Locale.getDefault());
    }

    /**
     * Formats a <code>java.lang.Double</code> as a String.
     * @param d Double
     * @return the formatted String, or null if d is null
     */
    public static String formatDouble(Double d) {
        if (d == null) {
            return null;
        }
        // A null Double returns null here, unlike formatObject, which returns "".
        return formatDoubleValue(d.doubleValue());
    }

    /**
     * Formats a double as a String, without using scientific notation for high-exponent, low-decimal
     * numbers.
     * @param d double
     * @return the formatted String
     */
    public static String formatDoubleValue(double d) {
        // This method exists to avoid the use of scientific notation.
        DecimalFormat formatter = new DecimalFormat(DOUBLE_FORMAT);
        // At least one fraction digit and at most ten, with no integer digit required. Examples: 3
        // gives "3.0", 0.5 gives ".5", 1e20 gives "100000000000000000000.0".
        return formatter.format(d);
    }

    /**
     * Converts a String to a Short.
     * @param value String
     * @return Short
     */
    public static Short parseShort(String value) {
        // Surrounding whitespace is ignored. Null throws NullPointerException. Non-numeric or
        // out-of-range text, such as "40000", throws NumberFormatException.
        return Short.valueOf(value.trim());
    }

    /**
     * Converts a String to a Integer.
     * @param value String
     * @return Integer
     */
    public static Integer parseInteger(String value) {
        // Same rules: trimmed, null throws, and bad or out-of-range text throws
        // NumberFormatException.
        return Integer.valueOf(value.trim());
    }

    /**
     * Converts a String to a Long.
     * @param value String
     * @return Long
     */
    public static Long parseLong(String value) {
        // Trimmed first. Null input throws NullPointerException.
        return Long.valueOf(value.trim());
    }

    /**
     * Converts a String to a Float.
     * @param value String
     * @return Float
     */
    public static Float parseFloat(String value) {
        // Trimmed first. Text outside float range becomes infinity rather than throwing.
        return Float.valueOf(value.trim());
    }

    /**
     * Converts a String to a Double.
     * @param value String
     * @return Double
     */
    public static Double parseDouble(String value) {
        // Trimmed first. Null input throws NullPointerException.
        return Double.valueOf(value.trim());
    }

    /**
     * Converts a "1" or "true"/"false" String to a Boolean.
     * @param value String
     * @return Boolean indicating whether the passed value represents "true"
     */
    public static Boolean parseBoolean(String value) {
        // Allows a String with "1" instead of "true"
        String trimmedValue = value.trim();
        // Only "1" gets special treatment. Anything else is true only if it equals "true" ignoring
        // case, so "0" and "yes" both give false.
        if ("1".equals(trimmedValue)) {
            return Boolean.TRUE;
        }
        return Boolean.valueOf(trimmedValue);
    }

    /**
     * Converts an EntityType instance to its code String.
     * @param entityType an EntityType instance
     * @return entityType String
     */
    public static String formatEntityType(EntityType entityType) {
        // A null entityType throws NullPointerException.
        return entityType.getCode();
    }

    /**
     * If the passed <code>object</code> is an instance of <code>java.sql.Date</code>,
     * this method outputs a date object in the ISO 8601 date format.  If it's an instance
     * of <code>java.sql.Time</code>, this method outputs a time object in the ISO 8601 time format.
     * Other <code>Date</code> objects are formatted as timestamps, and <code>Double</code> and
     * <code>BigDecimal</code> values are formatted without scientific notation.
     * For objects of a different type, the underlying <code>java.lang.Object.toString()</code> will be
     * used to produce a human-readable String. A null object yields an empty String.
     * @param object the object to format
     * @return the formatted String
     */
    public static String formatObject(Object object) {
        if (object == null) {
            // Null gives "", not the " " produced by the date helpers for a null date.
            return "";
        } else if (object instanceof java.sql.Date) {
            // java.sql.Date and Time both extend java.util.Date. They must be tested before the
            // generic Date branch, or they would be formatted as timestamps.
            return formatDate((Date) object);
        } else if (object instanceof Time) {
            return formatTime((Date) object);
        } else if (object instanceof Date) {
            return formatTimestamp((Date) object);
        } else if (object instanceof Double) {
            return formatDouble((Double) object);
        } else if (object instanceof BigDecimal) {
            // Goes through double, so digits beyond double precision (about 16 significant digits)
            // do not appear in the output.
            return formatDouble(((BigDecimal) object).doubleValue());
        }
        return object.toString();
    }   

    /**
     * Static helpers only; no instances.
     */
    private DataTypeConverter() {};
}

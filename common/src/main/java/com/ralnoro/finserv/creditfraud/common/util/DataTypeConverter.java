package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.creditfraud.common.domain.EntityType;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class contains functions that perform common data type conversions.
 */
public class DataTypeConverter {
	// Constants

    /**
     * Format for java.sql.Date values
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Format for java.sql.Time values
     */
    public static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * Format for java.sql.Timestamp or java.util.Date values
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Format for double values
     * #.0######### will try to preserve as much less-than-zero decimal value as possible
     * casting it into a float or short would not be able to preserve all precision
     */
    public static final String DOUBLE_FORMAT = "#.0#########";
     
	// Constructors
	
	/**
	 * Private constructor to restrict instantiation
	 */
	private DataTypeConverter() {}
	
	// Methods
	
    /**
     * Parses a date formatted string and transforms it to a
     * {@link java.util.Date} object.
     *
     * @param date The formatted string to be parsed
     *
     * @return The newly constructed date value
     */
    public static Date parseDate(String date) {

    	// Dates are parsed and formatted in GMT, so a round trip through parseDate and formatDate
    	// keeps the same calendar day whatever the server time zone.
    	return DateUtil.convertToDate(date, DATE_FORMAT, DateUtil.GMT_TIMEZONE);
    }

    /**
     * Formats a {@link Date} object as a date string. The interface will
     * ignore the time portion of the date and only the date portion will be
     * returned.
     *
     * @param date The date to be formatted
     *
     * @return The newly constructed date string value
     */
    public static String formatDate(Date date) {
    	
    	return DateUtil.convertToString(date, DATE_FORMAT, DateUtil.GMT_TIMEZONE, Locale.getDefault());
    }

	/**
	 * Formats a {@link Date} object as a timestamp string.
	 * 
	 * @param date The timestamp to be formatted
	 * @return The newly constructed timestamp string value
	 */
    public static String formatTimestamp(Date date) {

    	return DateUtil.convertToString(date, TIMESTAMP_FORMAT, DateUtil.GMT_TIMEZONE, Locale.getDefault());
    }

    /**
     * Parses a time formatted string and transforms it to a
     * {@link java.util.Date} object holding only the time portion.
     *
     * @param time The formatted string to be parsed
     *
     * @return The newly constructed time value
     */
    public static Date parseTime(String time) {
    	
    	// Time values also use GMT, matching formatTime, so a parsed time formats back to the same
    	// text.
    	return DateUtil.convertToDate(time, TIME_FORMAT, DateUtil.GMT_TIMEZONE);
    }

    /**
     * Formats a {@link Date} object as a time string. The interface will
     * ignore the date portion of the date and only the time portion will be
     * returned.
     *
     * @param time The time to be formatted
     * 
     * @return The newly constructed time string value
     */
    public static String formatTime(Date time) {
    	
    	return DateUtil.convertToString(time, TIME_FORMAT, DateUtil.GMT_TIMEZONE, Locale.getDefault());
    }
    
    /**
     * Formats a {@link Double} value as a string. The interface will
     * return a null value if the incoming double value is null
     *
     * @param d The double to be formatted
     * @return The newly constructed string representing the double value
     */
    public static String formatDouble(Double d) {
    	if (d == null) {
    		return null;
    	}
    	return formatDoubleValue(d);
    }    

    /**
     * Formats a double value as a string.
     *
     * @param d The double to be formatted
     *
     * @return The newly constructed string representing the double value
     */
    public static String formatDoubleValue(double d) {
    	
    	// A new DecimalFormat is built per call because DecimalFormat is not thread-safe.
    	// Examples: 1.5 gives "1.5", 2.0 gives "2.0", 0.25 gives ".25" with no leading zero, and
    	// digits past the tenth decimal are rounded half-even. Symbols come from the default
    	// locale, so a comma may replace the period.
    	DecimalFormat formatter = new DecimalFormat(DOUBLE_FORMAT);
    	return formatter.format(d);
    }

    /**
     * Parses a trimmed string and converts it to a {@link Short} value.
     * 
     * @param value The string to be parsed
     * @return The short value of the string
     */
    public static Short parseShort(String value) {
    	// Surrounding whitespace is allowed; null throws NullPointerException, and non-numeric or
    	// out-of-range text such as "40000" throws NumberFormatException.
    	return Short.valueOf(value.trim());
    }
        
    /**
     * Parses a trimmed string and converts it to an {@link Integer} value.
     * 
     * @param value The string to be parsed
     * @return The integer value of the string
     */
    public static Integer parseInteger(String value) {
    	return Integer.valueOf(value.trim());
	}
    
    /**
     * Parses a trimmed string and converts it to a {@link Long} value.
     * 
     * @param value The string to be parsed
     * @return The long value of the string
     */
    public static Long parseLong(String value) {
    	return Long.valueOf(value.trim());
	}
    
    /**
     * Parses a trimmed string and converts it to a {@link Float} value.
     * 
     * @param value The string to be parsed
     * @return The float value of the string
     */
    public static Float parseFloat(String value) {
    	return Float.valueOf(value.trim());
	}

    /**
     * Parses a trimmed string and converts it to a {@link Double} value.
     * 
     * @param value The string to be parsed
     * @return The double value of the string
     */
    public static Double parseDouble(String value) {
    	return Double.valueOf(value.trim());
	}

    /**
     * Parses a string containing a boolean value. Only "1" or "true"
     * (ignoring case) result in a value of true; anything else results
     * in false.
     * 
     * @param value The string to be parsed
     * @return The boolean value of the string
     */
    public static Boolean parseBoolean(String value) {
    	String trimmedValue = value.trim();
    	// "1" is checked first because Boolean.valueOf accepts only "true" in any case; "yes", "0"
    	// or "" give false, and null throws on trim.
    	if ("1".equals(trimmedValue)) {
    		return Boolean.TRUE;
    	}
    	return Boolean.valueOf(trimmedValue);
    }



    /**
     * Formats the specified {@link EntityType} to a string containing the
     * entity type code.
     * 
     * @param entityType The entity type object to be formatted
     * @return The string representation
     */
    public static String formatEntityType(EntityType entityType) {
    	return entityType.getCode();
    }

    /**
     * Converts an object to a string representation. A null object becomes
     * an empty string. java.sql.Date objects are formatted as dates,
     * java.sql.Time objects as times, other java.util.Date objects as
     * timestamps, and Double and BigDecimal values using the double format.
     * All other objects are converted using their <code>toString()</code> method.
     * 
     * @param object The object to be converted as a string
     * @return The string representation of the object
     */
    public static String formatObject(Object object) {

    	if (object == null) {
    		return "";
    	}
    	
    	// Order matters: java.sql.Date and Time extend java.util.Date, so they must be tested
    	// before the generic Date branch or they would be formatted as timestamps. Timestamp also
    	// falls into the timestamp branch.
    	if (object instanceof java.sql.Date) {
    		return formatDate((Date)object);
    	}
    	else if (object instanceof Time) {
    		return formatTime((Date)object);
    	}
    	else if (object instanceof java.util.Date) {
    		return formatTimestamp((Date)object);
    	}
    	else if (object instanceof Double) {
    	    return formatDouble((Double) object);
    	}
    	else if (object instanceof BigDecimal) {
    		// BigDecimal goes through double and the double format, so digits beyond double
    		// precision or the tenth decimal are lost.
    		return formatDouble(((BigDecimal)object).doubleValue());
    	}
    	

    	return object.toString();
    }
    
    /**
     * Formats the specified boolean Y/N string
     * @param b boolean
     * @return String representation of a yes/no string
     */
    public static String formatBoolYN(boolean b){
    	return ((b) ? "Y" : "N");
    }
  
    /**
     * Parse a boolean Y/N string
     * @param value String yes/no string
     * @return boolean
     */
    public static boolean parseBoolYN ( String value ){
    	// Null or anything other than "Y" or "y" gives false.
    	return (("Y".equalsIgnoreCase(value) ) ? Boolean.TRUE : Boolean.FALSE );
    }
 }

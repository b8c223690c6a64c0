package com.ralnoro.finserv.common.analysis.data.model.datetime;

import com.ralnoro.finserv.common.analysis.data.utils.TimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeUtils {
	private DateTimeUtils() {
		super();
	}
	
	/**
	 * A null period gives a null start. Otherwise Period.parse needs an ISO-8601 period such as
	 * "P1M" and throws IllegalArgumentException on anything else.
	 */
	public static DateTime getStartDt(DateTime endDt, String tsPeriod) {
		if (tsPeriod == null) {
			return null;
		}
		Period p = Period.parse(tsPeriod);
		return TimeUtils.dateTimeFloor(endDt, p);
	}
	
	public static DateTime getEndDt(Long tsOffset) {
		DateTime dt = DateTime.now(DateTimeZone.UTC);
		if (tsOffset != null) {
			// Unlike parse(long), this uses the JVM default zone, not UTC. The instant is the same
			// either way.
			dt = new DateTime(tsOffset);
		}
		return dt;
	}

	/**
	 * Parse a date time string.
	 * @param dateTime Epoch, or an ISO date with optional time.
	 * @return The DateTime object, in UTC.
	 */
	public static DateTime parse(String dateTime) {
		// Any all-digit string is treated as epoch millis. So a basic-format date such as
		// "20171114" becomes 20,171,114 ms after the epoch, not a date. A leading minus fails this
		// check and goes to the ISO parser.
		if (StringUtils.isNumeric(dateTime)) {
			return parse(Long.parseLong(dateTime));
		}
		else {
			// The result is always in UTC, whatever offset the string carries.
			return DateTime.parse(dateTime, ISODateTimeFormat.dateOptionalTimeParser().withZoneUTC());
		}
	}
	
	/**
	 * Floor a date time by accuracy.<br>
	 * This is useful when we want to get rid of the more precise parts of a date time.<br>
	 * For example the floor of a date time 19 November 2017 in accuracy YEAR will be 1 January 2017 00:00:00.000.
	 * @param dateTime The date time to floor
	 * @param accuracy The specific accuracy, if null, DateTimeAccuracy.DEFAULT will be used.
	 * @return The floored DateTime.
	 */
	public static DateTime floor(DateTime dateTime, DateTimeAccuracy accuracy) {
		if (accuracy == null) {
			accuracy = DateTimeAccuracy.DEFAULT;
		}
		// The input is returned unchanged, keeping its own zone.
		if (accuracy == DateTimeAccuracy.MILLISECOND) {
			return dateTime;
		}
		int year = dateTime.getYear();
		int month = 1;
		int day = 1;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int millisecond = 0;
		
		// Fall-through is deliberate: each case keeps its own field and every coarser one.
		// Example: HOUR on 2017-11-19T13:45:12 gives 2017-11-19T13:00:00.000Z. YEAR and all
		// multi-year accuracies floor to 1 January of the same year.
		switch(accuracy) {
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
		default:
			break;		
		}
		
		// Fields are read in the input's zone but rebuilt in UTC. A non-UTC input therefore moves
		// to a different instant.
		return new DateTime(year, month, day, hour, minute, second, millisecond, DateTimeZone.UTC);
	}
	
	/**
	 * Increment a date time by accuracy.
	 * @param dateTime The date time to increment.
	 * @param accuracy The specific accuracy, if null, DateTimeAccuracy.DEFAULT will be used.
	 * @return The incremented DateTime.
	 */
	public static DateTime increment(DateTime dateTime, DateTimeAccuracy accuracy) {
		if (accuracy == null) {
			accuracy = DateTimeAccuracy.DEFAULT;
		}
		
		switch(accuracy) {
		case SECOND:
			return dateTime.plusSeconds(1);
		case MINUTE:
			return dateTime.plusMinutes(1);
		case HOUR:
			return dateTime.plusHours(1);
		case DAY:
			return dateTime.plusDays(1);
		case MONTH:
			// Joda clamps to the month's end, so 31 January plus one month gives the last day of
			// February.
			return dateTime.plusMonths(1);
		case ONE_HUNDRED_YEAR:
			return dateTime.plusYears(100);
		case FIFTY_YEAR:
			return dateTime.plusYears(50);
		case TEN_YEAR:
			return dateTime.plusYears(10);
		case YEAR:
			return dateTime.plusYears(1);
		default:
			break;		
		}
		
		// MILLISECOND leaves the value unchanged.
		return dateTime;
	}
	
	/**
	 * Increment a date time by interval.
	 * @param dateTime The date time to increment.
	 * @param interval The specific interval, if null, DateTimeInterval.DEFAULT will be used.
	 * @return The incremented DateTime.
	 */
	public static DateTime increment(DateTime dateTime, DateTimeInterval interval) {
		if (interval == null) {
			interval = DateTimeInterval.DEFAULT;
		}
		
		switch(interval) {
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
			break;
		}
		
		return dateTime.plusSeconds(1);
	}

	/**
	 * Decrement a date time by accuracy.
	 * @param dateTime The date time to decrement.
	 * @param accuracy The specific accuracy, if null, DateTimeAccuracy.DEFAULT will be used.
	 * @return The decremented DateTime.
	 */
	public static DateTime decrement(DateTime dateTime, DateTimeAccuracy accuracy) {
		if (accuracy == null) {
			accuracy = DateTimeAccuracy.DEFAULT;
		}
		
		switch(accuracy) {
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
		case ONE_HUNDRED_YEAR:
			return dateTime.minusYears(100);
		case FIFTY_YEAR:
			return dateTime.minusYears(50);
		case TEN_YEAR:
			return dateTime.minusYears(10);
		case YEAR:
			return dateTime.minusYears(1);
		default:
			break;		
		}
		
		return dateTime;
	}
		
	/**
	 * Convert date time to ISO format, either full or date only, based on the accuracy
	 * @param dateTime - The date time to convert
	 * @param accuracy - The specific accuracy. if null, DateTimeAccuracy.DEFAULT will be used.
	 * @return The ISO date time format, either full or date only, or null if dateTime is null.
	 * (example 2017-11-14, or 2017-11-14T12:00:00.000Z)
	 */
	public static String toIsoDateFormatString(ComparableDateTime dateTime, DateTimeAccuracy accuracy) {
		if (dateTime == null) {
			return null;
		}
		return toIsoDateFormatString(dateTime.getDateTime(), accuracy);
	}
	
	/**
	 * dateTime must not be null. Only the ComparableDateTime overload above checks for null.
	 */
	public static String toIsoDateFormatString(DateTime dateTime, DateTimeAccuracy accuracy) {
		if (accuracy == null) {
			accuracy = DateTimeAccuracy.DEFAULT;
		}
		// DAY and every coarser accuracy print the date only, in the DateTime's own zone.
		switch(accuracy) {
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
	 * Parse from epoch (timestamp long)
	 */
	public static DateTime parse(long timestamp) {
		return new DateTime(timestamp, DateTimeZone.UTC);
	}

	/**
	 * Extract a comparable date time from an object. 
	 * @param dateTime The object we want to extract Date Time from.
	 * @return The ComparableDateTime object, if the object is a ComparableDateTime or a String, null otherwise.
	 */
	public static ComparableDateTime extractDateTime(Object dateTime) {
		// Any other type, including DateTime and Long, yields null.
		if (dateTime instanceof ComparableDateTime) {
			return (ComparableDateTime) dateTime;
		}
		else if (dateTime instanceof String) {
			return new ComparableDateTime((String) dateTime);
		}
		return null;
	}
}

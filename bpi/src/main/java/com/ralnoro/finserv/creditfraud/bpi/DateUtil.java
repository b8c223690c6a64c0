package com.ralnoro.finserv.creditfraud.bpi;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Useful date utility methods.
 */
public class DateUtil {

	static private final String SINGLE_DAY_FORMAT     = "1 day";
	static private final String DAYS_FORMAT	          = "{0} days";
	
	static private final String SINGLE_HOUR_FORMAT    = "1 hour";
	static private final String HOURS_FORMAT           = "{0} hours";
	
	static private final String SINGLE_MINUTE_FORMAT  = "1 minute";
	static private final String MINUTES_FORMAT         = "{0} minutes";
	
	static private final String SINGLE_SECOND_FORMAT  = "1 second";
	static private final String SECONDS_FORMAT         = "{0} seconds";
	
	
	/**
	 * Given a date, return the date at midnight for that date.
	 * @param date
	 * @return a new date set to midnight for the day referenced by parameter date 
	 */
	static public final Date getDateAtMidnight(Date date) {
		// Uses the default time zone. clear() zeroes the hour, minute, second and millisecond,
		// giving local midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		cal.clear();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		return cal.getTime();
	}
	
	/**
	 * Given a number of milliseconds, convert it to d days, h hours, m minutes, s seconds,
	 * and return a string of the form "[d days, ][h hours, ][m minutes, ]s seconds".  As each
	 * biggest unit of time is found (days, hours, minutes), remaining time is propagated forward
	 * for evaluation in the next unit of time.
	 * @param millis - number of milliseconds to convert to string
	 * @return a string describing the number of milliseconds in terms of days, hours, minutes, seconds
	 */
	static public final String millisToString(long millis) {
		// Milliseconds are truncated to whole seconds. Example: 90061000 ms is 90061 s, which
		// prints "1 day, 1 hour, 1 minute, 1 second".
		int totalSeconds = (int)(millis / 1000);
		int totalMinutes = totalSeconds / 60;
		int seconds      = totalSeconds - (totalMinutes * 60);
		int totalHours   = totalMinutes / 60;
		int minutes      = totalMinutes - (totalHours * 60);
		int totalDays    = totalHours / 24;
		int hours        = totalHours - (totalDays * 24);
		
		StringBuffer sb = new StringBuffer();
		// Build a comma separated string, largest unit first
		if (totalDays >= 1) {
			sb.append((totalDays == 1) ? SINGLE_DAY_FORMAT : MessageFormat.format(DAYS_FORMAT, totalDays));
			sb.append(", ");
		}
		// The test is on totals, not remainders, so zero inner units still print. Example:
		// 86400000 ms gives "1 day, 0 hours, 0 minutes, 0 seconds". Seconds always print, so 0 ms
		// gives "0 seconds" and -5000 ms gives "-5 seconds". MessageFormat adds locale grouping,
		// as in "1,234 days".
		if (totalHours >= 1) {
			sb.append((hours == 1) ? SINGLE_HOUR_FORMAT : MessageFormat.format(HOURS_FORMAT, hours));
			sb.append(", ");
		}
		if (totalMinutes >= 1) {
			sb.append((minutes == 1) ? SINGLE_MINUTE_FORMAT : MessageFormat.format(MINUTES_FORMAT, minutes));
			sb.append(", ");
		}
		sb.append((seconds == 1) ? SINGLE_SECOND_FORMAT : MessageFormat.format(SECONDS_FORMAT, seconds));
		
		String output = sb.toString();
		return output;
	}

	/**
	 * Given a date, determine if it is the last day of the month for that month.
	 * @param date
	 * @return true if date is the last day of the month
	 */
	public static boolean isLastDayOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adding one day reaches day 1 only from the month's last day. Calendar handles month
		// lengths and leap years.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		boolean isFirstDayOfMonth = (cal.get(Calendar.DAY_OF_MONTH) == 1);
		return isFirstDayOfMonth;
	}
}

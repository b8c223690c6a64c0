/*
 * Represents an hour and minute within a day, 00:00 to 23:59, made from HH:MM text, from checked
 * numbers or from a millisecond timestamp. It compares by hour and then minute. It prints as
 * zero-padded HH:MM, which the text constructor reads back. It can place itself on a given date or
 * give the signed minute gap between two times.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.service.InvalidTimeException;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeOfDay implements Comparable<TimeOfDay> {
	private static final Pattern PATTERN_HH_MM = Pattern.compile("(\\d{1,2}):(\\d{1,2})");
	private static final DecimalFormat Z2 = new DecimalFormat("00");
	
	private int hour;
	private int minute;

	/**
	 * 
	 * @param fromTime
	 * @param toTime
	 * @return The number of minutes between fromTime and toTime
	 */
	public static int getMinutes(TimeOfDay fromTime, TimeOfDay toTime) {
		int fromHH = fromTime.getHour();
		int fromMM = fromTime.getMinute();
		int toHH = toTime.getHour();
		int toMM = toTime.getMinute();

		// Borrows an hour when the to minute is smaller. From 09:45 to 11:10, 10 < 45, so the to
		// side becomes 10:70 and the result is (10 - 9) * 60 + (70 - 45) = 85. A to time before
		// the from time gives a negative count, such as -85 for 11:10 to 09:45.
		if (toMM < fromMM) {
			toMM += 60;
			toHH--;
		}

		return (toHH - fromHH) * 60 + (toMM - fromMM);
	}
	
	public TimeOfDay(String timeString) throws InvalidTimeException {
		if (timeString == null) {
			throw new InvalidTimeException("Time value was not specified");
		}

		// matches() needs the whole string to fit, so one or two digits per side are allowed
		// ("7:5" reads as 07:05) but spaces or seconds are not. "24:00" passes the pattern and
		// then fails the hour check.
		Matcher m = PATTERN_HH_MM.matcher(timeString);
		if (!m.matches()) {
			String template = "\"{0}\" is not a valid time.  Time must be specified as HH:MM.";
			String errmsg = MessageFormat.format(template, timeString);
			throw new InvalidTimeException(errmsg);
		}
		
		int field1 = Integer.parseInt(m.group(1));
		int field2 = Integer.parseInt(m.group(2));
		
		if (field1 < 0 || field1 > 23) {
			String template = "Invalid hour {0}.  Hour must be between 0 and 23.";
			String errmsg = MessageFormat.format(template, field1);
			throw new InvalidTimeException(errmsg);
		}
		
		if (field2 < 0 || field2 > 59) {
			String template = "Invalid minute {0}.  Minute must be between 0 and 59.";
			String errmsg = MessageFormat.format(template, field2);
			throw new InvalidTimeException(errmsg);
		}
		
		this.hour = field1;
		this.minute = field2;
	}

	public TimeOfDay(int hour, int minute) throws InvalidTimeException {
		if (hour < 0 || hour > 23) {
			String template = "Invalid hour {0}.  Hour must be between 0 and 23.";
			String errmsg = MessageFormat.format(template, hour);
			throw new InvalidTimeException(errmsg);
		}
		
		if (minute < 0 || minute > 59) {
			String template = "Invalid minute {0}.  Minute must be between 0 and 59.";
			String errmsg = MessageFormat.format(template, minute);
			throw new InvalidTimeException(errmsg);
		}
		
		this.hour = hour;
		this.minute = minute;
	}
	
	/**
	 * @param time A timestamp in ms since January 1, 1970
	 */
	public TimeOfDay(long time) {
		// Hour and minute are taken in the JVM's default time zone, and seconds and milliseconds
		// are dropped.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
	}

	/**
	 * @return the hour
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * @return the minute
	 */
	public int getMinute() {
		return minute;
	}

	/**
	 * 
	 * @param date A date
	 * @return The date's midnight plus this time of day offset
	 */
	public long onDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		// Clearing resets the seconds and milliseconds left from the given date, so the result
		// lands exactly on the minute, in the default time zone.
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		
		return calendar.getTimeInMillis();
	}
	
	@Override
	public int compareTo(TimeOfDay that) {
		// Compares hour first and minute only on a tie, matching equals, so 09:59 sorts before
		// 10:00.
		if (this.hour < that.hour) {
			return -1;
		} else if (this.hour > that.hour) {
			return 1;
		} else if (this.minute < that.minute) {
			return -1;
		} else if (this.minute > that.minute) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hour;
		result = prime * result + minute;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeOfDay other = (TimeOfDay) obj;
		if (hour != other.hour)
			return false;
		if (minute != other.minute)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Z2 pads each field to two digits, so hour 7 and minute 5 print as "07:05".
		sb.append(Z2.format(hour));
		sb.append(":");
		sb.append(Z2.format(minute));
		String s = sb.toString();
		return s;
	}

}

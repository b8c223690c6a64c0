/*
 * Holds an inclusive from-to span of times of day, built directly or parsed from text like
 * "08:00-17:30". The constructor rejects nulls and a from time later than the to time, so an
 * interval never wraps past midnight. Ordering is by from time, then to time.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindowException;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.service.InvalidTimeIntervalException;

import java.text.MessageFormat;

public class TimeInterval implements Comparable<TimeInterval> {
	private TimeOfDay fromTime;
	private TimeOfDay toTime;

	public static TimeInterval parse(String string) throws BatchWindowException {
		// Splits on one hyphen with any spaces around it: "08:00 - 17:30" gives two fields, while
		// "08:00", "a-b-c" or "08:00-" (split drops the trailing empty field) give a count other
		// than two and throw.
		String[] fields = string.split("\\s*-\\s*");

		if (fields.length != 2) {
			String template = "No hyphen found in {0} to separate from and to times";
			String message = MessageFormat.format(template, string);
			throw new InvalidTimeIntervalException(message);

		}

		// Each side is checked by the TimeOfDay parser, so spaces around the whole string, as in "
		// 08:00-17:30", still fail there.
		TimeOfDay fromTime = new TimeOfDay(fields[0]);
		TimeOfDay toTime = new TimeOfDay(fields[1]);
		TimeInterval ti = new TimeInterval(fromTime, toTime);
		return ti;
	}

	public TimeInterval(TimeOfDay fromTime, TimeOfDay toTime) throws InvalidTimeIntervalException {
		if (fromTime == null) {
			throw new InvalidTimeIntervalException("fromTime is null");
		}

		if (toTime == null) {
			throw new InvalidTimeIntervalException("toTime is null");
		}

		// Equal times pass, giving a zero-length interval. For 22:00-02:00, getMinutes returns (2
		// - 22) * 60 = -1200, so the interval is refused.
		if (TimeOfDay.getMinutes(fromTime, toTime) < 0) {
			throw new InvalidTimeIntervalException("fromTime is greater than toTime");
		}

		this.fromTime = fromTime;
		this.toTime = toTime;
	}

	/**
	 * @return the fromTime
	 */
	public TimeOfDay getFromTime() {
		return fromTime;
	}

	/**
	 * @return the toTime
	 */
	public TimeOfDay getToTime() {
		return toTime;
	}

	public boolean contains(TimeOfDay timeOfDay) {
		// Both ends are inclusive: for 08:00-17:30, 17:30 is contained and 17:31 is not.
		return getFromTime().compareTo(timeOfDay) <= 0 && getToTime().compareTo(timeOfDay) >= 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fromTime == null) ? 0 : fromTime.hashCode());
		result = prime * result + ((toTime == null) ? 0 : toTime.hashCode());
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
		TimeInterval other = (TimeInterval) obj;
		if (fromTime == null) {
			if (other.fromTime != null)
				return false;
		} else if (!fromTime.equals(other.fromTime))
			return false;
		if (toTime == null) {
			if (other.toTime != null)
				return false;
		} else if (!toTime.equals(other.toTime))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return fromTime.toString() + "-" + toTime.toString();
	}

	@Override
	public int compareTo(TimeInterval that) {
		if (this.fromTime.compareTo(that.fromTime) < 0) {
			return -1;
		} else if (this.fromTime.compareTo(that.fromTime) > 0) {
			return 1;
		} else if (this.toTime.compareTo(that.toTime) < 0) {
			return -1;
		} else if (this.toTime.compareTo(that.toTime) > 0) {
			return 1;
		} else {
			return 0;
		}
	}
}

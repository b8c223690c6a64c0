/*
 * Keeps the high-water mark of a record source, the latest execution time and id seen, plus
 * running counts, and converts it to and from a flat string map. The map constructor reads
 * unprefixed keys, while toProperties writes keys prefixed with the bound's name, so a round trip
 * needs the prefix stripped. Every time setter also refreshes a formatted UTC string of the time,
 * and setMaxValues decides whether a new time and id replace the stored pair. incrementSubTotal
 * feeds three counters that getSummary prints and partly resets.
 */
package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Tracks the last execution time and id of a record type, together with a <tt>counter</tt> and the
 * <tt>subTotal</tt>, <tt>cummulativeTotal</tt> and transient sub total counts.
 */
public class RowBound extends TableBound {

	private static final String FMT_LAST_EXECUTION_TIME = "fmtLastExecutionTime";
	private static final String SUB_TOTAL = "subTotal";
	private static final String CUMMULATIVE_TOTAL = "cummulativeTotal";
	private static final String COUNTER = "counter";
	private static final String LAST_EXECUTION_ID = "lastExecutionId";

	public static final String DATE_TIME_PATTERN = "dateTimePattern";

	public static final String LAST_EXECUTION_TIME = "lastExecutionTime";

	public static final String DEFAULT_ROWBOUND_DATETIME_PATTERN = "YYYY-MM-dd HH:mm:ss.SSSSSS";

	private DateTime lastExecutionTime;

	private String fmtLastExecutionTime;

	private String dataTimePattern;

	private Long lastExecutionId;

	private int counter;

	private long cummulativeTotal;
	private long subTotal;
	private long transientSubTotal; // subTotal value since the last summary
	// log.

	public RowBound(String name) {
		super(name);
	}

	public RowBound(String name, Map<String, String> attributes) {
		this(name);

		// The last execution time must be present, since a missing value makes trim throw
		// NullPointerException. It is parsed with Joda's ISO parser, and the pattern only shapes
		// the formatted copy.
		String val = attributes.get(LAST_EXECUTION_TIME);

		String val2 = attributes.get(DATE_TIME_PATTERN);
		val2 = (val2 == null) ? DEFAULT_ROWBOUND_DATETIME_PATTERN : val2;
		setLastExecutionTime(DateTime.parse(val.trim()), DateTimeFormat.forPattern(val2));

		val = attributes.get(LAST_EXECUTION_ID);
		// An absent id, counter or total defaults to zero; a non-numeric value throws
		// NumberFormatException.
		setLastExecutionId((val == null) ? 0L : Long.valueOf(val));

		val = attributes.get(COUNTER);
		setCounter((val == null) ? 0 : Integer.valueOf(val));

		setDataTimePattern(val2);

		val = attributes.get(CUMMULATIVE_TOTAL);
		setCummulativeTotal((val == null) ? 0L : Long.valueOf(val));

		val = attributes.get(SUB_TOTAL);
		setSubTotal((val == null) ? 0L : Long.valueOf(val));

	}

	public String getFormattedLastExecutionTime() {
		return fmtLastExecutionTime;
	}

	public DateTime getLastExecutionTime() {
		return lastExecutionTime;
	}

	public String getLastExecutionTime(String dateTimePattern) {
		if (dateTimePattern == null) {
			dateTimePattern = DEFAULT_ROWBOUND_DATETIME_PATTERN;
		}

		DateTimeFormatter format = DateTimeFormat.forPattern(dateTimePattern);

		return format.print(this.lastExecutionTime);
	}

	public RowBound setLastExecutionTime(String lastExecutionTime, String dateTimePattern) {
		if (dateTimePattern == null) {
			dateTimePattern = DEFAULT_ROWBOUND_DATETIME_PATTERN;
		}

		DateTimeFormatter format = DateTimeFormat.forPattern(dateTimePattern);
		DateTime parsed = DateTime.parse(lastExecutionTime, format);

		setLastExecutionTime(parsed, format);

		return this;
	}

	public RowBound setLastExecutionTime(String lastExecutionTime, DateTimeFormatter format) {
		if (format == null) {
			format = DateTimeFormat.forPattern(DEFAULT_ROWBOUND_DATETIME_PATTERN);
		}

		DateTime parsed = DateTime.parse(lastExecutionTime, format);

		setLastExecutionTime(parsed, format);

		return this;
	}

	public RowBound setLastExecutionTime(DateTime lastExecutionTime, DateTimeFormatter format) {
		if (format == null) {
			format = DateTimeFormat.forPattern(DEFAULT_ROWBOUND_DATETIME_PATTERN);
		}

		// The formatted copy is printed in UTC while the stored DateTime keeps its own zone; for
		// example 12:00 at +02:00 is formatted as 10:00.
		this.fmtLastExecutionTime = format.print(lastExecutionTime.toDateTime(DateTimeZone.UTC));
		this.lastExecutionTime = lastExecutionTime;
		return this;
	}

	public Long getLastExecutionId() {
		return lastExecutionId;
	}

	public RowBound setLastExecutionId(Long lastExecutionId) {
		this.lastExecutionId = lastExecutionId;
		return this;
	}

	public int getCounter() {
		return counter;
	}

	public RowBound setCounter(int counter) {
		this.counter = counter;
		return this;
	}

	public String getDataTimePattern() {
		return dataTimePattern;
	}

	public void setDataTimePattern(String dataTimePattern) {
		this.dataTimePattern = dataTimePattern;
	}

	public Map<String, String> toProperties() {
		return toProperties(null, null);
	}

	public Map<String, String> toProperties(String keyDelimiter, String dateTimePattern) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (keyDelimiter == null) {
			keyDelimiter = ".";
		}
		if (dateTimePattern == null) {
			dateTimePattern = DEFAULT_ROWBOUND_DATETIME_PATTERN;
		}

		DateTimeFormatter fmt = DateTimeFormat.forPattern(dateTimePattern);

		// Keys are name, delimiter and suffix, so a bound named txn with the default delimiter
		// yields txn.subTotal, txn.counter and so on.
		ret.put(getName() + keyDelimiter + SUB_TOTAL, String.valueOf(this.subTotal));
		ret.put(getName() + keyDelimiter + CUMMULATIVE_TOTAL, String.valueOf(this.cummulativeTotal));
		ret.put(getName() + keyDelimiter + COUNTER, String.valueOf(this.counter));
		// With no execution time yet, both time entries fall back to the current time minus one
		// year.
		ret.put(getName() + keyDelimiter + FMT_LAST_EXECUTION_TIME,
				(this.lastExecutionTime != null) ? fmt.print(this.lastExecutionTime.toDateTime(DateTimeZone.UTC))
						: fmt.print(DateTime.now().minusYears(1)));
		ret.put(getName() + keyDelimiter + LAST_EXECUTION_ID, (this.lastExecutionId != null) ? this.lastExecutionId.toString() : "0");

		// This entry is ISO-8601 so the map constructor's DateTime.parse can read it back.
		ret.put(getName() + keyDelimiter + LAST_EXECUTION_TIME,
				(this.lastExecutionTime != null) ? this.lastExecutionTime.toString(ISODateTimeFormat.dateTime())
						: DateTime.now().minusYears(1).toString());
		// dateTimePattern was already defaulted above, so this always writes the pattern used for
		// the formatted time.
		ret.put(getName() + keyDelimiter + DATE_TIME_PATTERN, (dateTimePattern != null) ? dateTimePattern : DEFAULT_ROWBOUND_DATETIME_PATTERN);
		return ret;
	}

	public void incrementCounter() {
		this.counter++;
	}

	/**
	 * Keeps the stored pair unless the given one counts as newer: a later time, or no stored time,
	 * always wins, while an earlier or equal time wins only with a larger id. For a stored (10:00,
	 * 50): (10:05, 1) replaces it, (09:59, 60) replaces it and moves the time back, and (10:00,
	 * 40) leaves it unchanged. A replaced time is formatted with the default pattern, not the
	 * stored dataTimePattern.
	 */
	public void setMaxValues(DateTime lastExecutionTime, long lastExecutionId) {
		boolean max = false;
		if (this.lastExecutionTime != null) {
			Instant instant = this.lastExecutionTime.toInstant();

			if (lastExecutionTime.isAfter(instant)) {
				// The given execution time is later than this bound's.
				max = true;
			}
			else if (lastExecutionTime.isBefore(instant)) {
				// The given execution time is earlier than this bound's.
				max = false;
				if (lastExecutionId > this.lastExecutionId) {
					setLastExecutionTime(lastExecutionTime, null);
					this.lastExecutionId = lastExecutionId;
				}
			} else {
				// The given execution time equals this bound's.
				if (lastExecutionId > this.lastExecutionId) {
					setLastExecutionTime(lastExecutionTime, null);
					this.lastExecutionId = lastExecutionId;
				} else {
					max = false;
				}
			}
		} else {
			max = true;
		}
		if (max) {
			setLastExecutionTime(lastExecutionTime, null);
			this.lastExecutionId = lastExecutionId;
		}
	}

	public long getCummulativeTotal() {
		return this.cummulativeTotal;
	}

	public long getSubTotal() {
		return this.subTotal;
	}

	/**
	 * Each call adds one to the sub total, the cumulative total and the count since the last
	 * summary, and returns the new sub total.
	 */
	public long incrementSubTotal() {
		this.subTotal += 1;
		this.cummulativeTotal += 1;
		this.transientSubTotal += 1;
		return this.subTotal;
	}

	public long getTransientSubTotal() {
		return this.transientSubTotal;
	}

	private void setSubTotal(long subTotal) {
		this.subTotal = subTotal;
	}

	private void setCummulativeTotal(long cummulativeTotal) {
		this.cummulativeTotal = cummulativeTotal;
	}

	/**
	 * Clears only subTotal; the cumulative and transient counts keep running.
	 */
	public void resetSubTotal() {
		this.subTotal = 0;
	}

	/**
	 * Returns an empty string until at least one record has been counted; otherwise a line such as
	 * txn:3/10/250 for the transient, sub and cumulative counts, followed by the next time and id.
	 * The transient reset happens even when nothing is printed.
	 */
	public String getSummary(boolean resetTransientValues) {
		StringBuilder sb = new StringBuilder();
		if (getCummulativeTotal() > 0) {
			sb.append(getName());
			sb.append(":");
			sb.append(getTransientSubTotal());
			sb.append("/");
			sb.append(getSubTotal());
			sb.append("/");
			sb.append(getCummulativeTotal());
			sb.append(" [Next Time:");
			sb.append(this.lastExecutionTime);
			sb.append("(");
			sb.append(this.fmtLastExecutionTime);
			sb.append(") ");
			sb.append(this.lastExecutionId);
			sb.append("]");
			sb.append("\n");
		}
		if (resetTransientValues) {
			resetTransientValues();
		}
		return sb.toString();

	}

	public void resetTransientValues() {
		this.transientSubTotal = 0;
	}

}

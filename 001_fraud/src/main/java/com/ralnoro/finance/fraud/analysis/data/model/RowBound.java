/*
 * Tracks one named row bound for incremental processing: the time and id of the last processed
 * row, a run counter and three tallies of processed rows. The attribute-map constructor restores
 * this state from plain keys, incrementSubTotal and setMaxValues advance it as rows are seen, and
 * toProperties writes it back under name-prefixed keys. getSummary reports the tallies and can
 * reset the per-report one.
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

public class RowBound extends TableBound {

	/*
	 * Property keys
	 */
	private static final String FMT_LAST_EXECUTION_TIME = "fmtLastExecutionTime";
	private static final String SUB_TOTAL = "subTotal";
	private static final String CUMMULATIVE_TOTAL = "cummulativeTotal";
	private static final String COUNTER = "counter";
	private static final String LAST_EXECUTION_ID = "lastExecutionId";
	public static final String DATE_TIME_PATTERN = "dateTimePattern";
	public static final String LAST_EXECUTION_TIME = "lastExecutionTime";

	
	/*
	 * Safe default to be used in case our patter is not explicitly provided
	 */
	public static final String DEFAULT_ROWBOUND_DATETIME_PATTERN = "YYYY-MM-dd HH:mm:ss.SSSSSS";

	/**
	 * Kept in its own zone; fmtLastExecutionTime holds the same instant printed in UTC.
	 */
	private DateTime lastExecutionTime;
	private String fmtLastExecutionTime;
	private String dataTimePattern;
	private Long lastExecutionId;
	private int counter;
	/**
	 * subTotal, cummulativeTotal and transientSubTotal rise together in incrementSubTotal but are
	 * reset separately, so each covers a different span.
	 */
	private long cummulativeTotal;
	private long subTotal;
	private long transientSubTotal;

	public RowBound(String name) {
		super(name);

	}

	/**
	 * Reads plain, unprefixed keys, so a map produced by toProperties needs its name and delimiter
	 * prefix removed first. The last execution time is required and is parsed as ISO text; the
	 * pattern, defaulting to DEFAULT_ROWBOUND_DATETIME_PATTERN, only shapes the formatted copy.
	 * Missing id, counter and totals start at zero.
	 */
	public RowBound(String name, Map<String, String> attributes) {
		this(name);
		String val;

		val = attributes.get(LAST_EXECUTION_TIME);
		String val2 = attributes.get(DATE_TIME_PATTERN);
		val2 = val2 == null ? DEFAULT_ROWBOUND_DATETIME_PATTERN : val2;
		setLastExecutionTime(DateTime.parse(val.trim()), DateTimeFormat.forPattern(val2));
		val = attributes.get(LAST_EXECUTION_ID);
		setLastExecutionId(val == null ? 0l : Long.valueOf(val));
		val = attributes.get(COUNTER);
		setCounter(val == null ? 0 : Integer.valueOf(val));
		setDataTimePattern(val2);
		val = attributes.get(CUMMULATIVE_TOTAL);
		setCummulativeTotal(val == null ? 0 : Long.valueOf(val));
		val = attributes.get(SUB_TOTAL);
		setSubTotal(val == null ? 0 : Long.valueOf(val));

	}

	public String getFormattedLastExecutionTime() {
		return fmtLastExecutionTime;
	}

	public DateTime getLastExecutionTime() {
		return lastExecutionTime;
	}

	/**
	 * Prints in the stored time's own zone, unlike the formatted copy kept in UTC; a null pattern
	 * falls back to the default.
	 */
	public String getLastExecutionTime(String dateTimePattern) {
		if (dateTimePattern == null) {
			dateTimePattern = DEFAULT_ROWBOUND_DATETIME_PATTERN;
		}

		DateTimeFormatter format = DateTimeFormat.forPattern(dateTimePattern);

		return format.print(lastExecutionTime);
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

	/**
	 * A null formatter falls back to the default pattern; every other setter funnels here, so the
	 * formatted copy always tracks the stored time.
	 */
	public RowBound setLastExecutionTime(DateTime lastExecutionTime, DateTimeFormatter format) {
		if (format == null) {
			format = DateTimeFormat.forPattern(DEFAULT_ROWBOUND_DATETIME_PATTERN);
		}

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

	/*
	 * toProperties produces properties keyed as ${name}${keyDelimiter}${key},
	 * e.g. S.counter for a RowBound named S with the default "." delimiter.
	 */

	public Map<String, Object> toProperties() {
		return toProperties(null, null);
	}

	/**
	 * Null arguments default to "." and DEFAULT_ROWBOUND_DATETIME_PATTERN, and all values are
	 * strings. With no last execution time both time entries fall back to one year before now, and
	 * a null id becomes "0". The pattern entry comes from the argument, not from
	 * getDataTimePattern.
	 */
	public Map<String, Object> toProperties(final String keyDelimiter, final String dateTimePattern) {
		Map<String, Object> ret = new LinkedHashMap<String, Object>();

		String kDelimiter = keyDelimiter;

		if (kDelimiter == null) {
			kDelimiter = ".";
		}

		String dTimePattern = dateTimePattern;

		if (dTimePattern == null) {
			dTimePattern = DEFAULT_ROWBOUND_DATETIME_PATTERN;
		}

		DateTimeFormatter fmt = DateTimeFormat.forPattern(dTimePattern);
		ret.put(getName() + kDelimiter + SUB_TOTAL, String.valueOf(this.subTotal));
		ret.put(getName() + kDelimiter + CUMMULATIVE_TOTAL, String.valueOf(this.cummulativeTotal));
		ret.put(getName() + kDelimiter + COUNTER, String.valueOf(this.counter));
		ret.put(getName() + kDelimiter + FMT_LAST_EXECUTION_TIME,
				lastExecutionTime != null ? fmt.print(lastExecutionTime.toDateTime(DateTimeZone.UTC))
						: fmt.print(DateTime.now().minusYears(1)));
		ret.put(getName() + kDelimiter + LAST_EXECUTION_ID,
				lastExecutionId != null ? lastExecutionId.toString() : String.valueOf(0l));
		ret.put(getName() + kDelimiter + LAST_EXECUTION_TIME, lastExecutionTime != null
				? lastExecutionTime.toString(ISODateTimeFormat.dateTime()) : DateTime.now().minusYears(1).toString());
		String pattern = dateTimePattern != null ? dateTimePattern : DEFAULT_ROWBOUND_DATETIME_PATTERN;
		ret.put(getName() + kDelimiter + DATE_TIME_PATTERN, pattern);
		return ret;
	}

	public void incrementCounter() {
		counter++;
	}

	/**
	 * Replaces the stored time and id together when none is stored yet, when the new time is
	 * later, or when the new id exceeds the stored id and the new time is not later. E.g. stored
	 * (10:00, 5): (11:00, 3), (10:00, 7) and (09:00, 7) replace it, (09:00, 4) is ignored. The
	 * formatted copy is rebuilt with the default pattern.
	 */
	public void setMaxValues(final DateTime lastExecutionTime, final long lastExecutionId) {
		Instant instant;
		boolean max = false;

		if (this.lastExecutionTime != null) {
			instant = this.lastExecutionTime.toInstant();

			if (lastExecutionTime.isAfter(instant)) {
				max = true;
			} else if (lastExecutionTime.isBefore(instant)) {
				max = false;

				if (lastExecutionId > this.lastExecutionId) {
					setLastExecutionTime(lastExecutionTime, null);
					this.lastExecutionId = lastExecutionId;
				}

			} else if (lastExecutionId > this.lastExecutionId) {
				setLastExecutionTime(lastExecutionTime, null);
				this.lastExecutionId = lastExecutionId;
			} else {
				max = false;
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
		return cummulativeTotal;
	}

	public long getSubTotal() {
		return subTotal;
	}

	/**
	 * Bumps all three tallies and returns the new subTotal, e.g. a subTotal of 9 becomes 10 while
	 * the other two also rise by one.
	 */
	public long incrementSubTotal() {
		subTotal++;
		cummulativeTotal++;
		transientSubTotal++;
		return subTotal;
	}

	public long getTransientSubTotal() {
		return transientSubTotal;
	}

	private void setSubTotal(long subTotal) {
		this.subTotal = subTotal;
	}

	private void setCummulativeTotal(long cummulativeTotal) {
		this.cummulativeTotal = cummulativeTotal;
	}

	/**
	 * Only subTotal is zeroed; the cumulative and transient tallies keep counting.
	 */
	public void resetSubTotal() {
		subTotal = 0l;
	}

	/**
	 * Appends a line only when the cumulative total is positive, as name:transient/sub/cumulative
	 * followed by the time, its formatted copy and the id; e.g. S with 3, 10 and 50 starts
	 * "S:3/10/50 [Next Time:". The transient reset happens even when nothing was appended.
	 */
	public String getSummary(boolean resetTransientValues) {

		StringBuilder builder = new StringBuilder();

		if (getCummulativeTotal() > 0) {
			builder.append(this.getName());
			builder.append(":");
			builder.append(getTransientSubTotal());
			builder.append("/");
			builder.append(this.getSubTotal());
			builder.append("/");
			builder.append(this.getCummulativeTotal());
			builder.append(" [Next Time:");
			builder.append(this.lastExecutionTime);
			builder.append("(");
			builder.append(this.fmtLastExecutionTime);
			builder.append(") ");
			builder.append(this.lastExecutionId);
			builder.append("]\n");
			
		}
		if(resetTransientValues) {
			resetTransientValues();
		}
		
		return builder.toString();
	}

	public void resetTransientValues() {
		this.transientSubTotal = 0l;
	}
	
}

/*
 * Names the bucket sizes from a hundred years down to one second, with YEAR as the default, and
 * converts each to and from its lower-case JSON string. Fixed millisecond lengths back the
 * interval string built for Elasticsearch for the ten-year and longer spans, while every other
 * interval passes its lower-case name.
 */
package com.ralnoro.finserv.common.analysis.data.model.datetime;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DateTimeInterval {
	ONE_HUNDRED_YEAR, 
	FIFTY_YEAR, 
	TEN_YEAR, 
	YEAR, 
	QUARTER, 
	MONTH, 
	WEEK, 
	DAY, 
	HOUR, 
	MINUTE, 
	SECOND;
	
	/**
	 * Fixed lengths: a month counts as 30 days and a year as 365, so 30 × 86,400,000 =
	 * 2,592,000,000 and 365 × 86,400,000 = 31,536,000,000, and the decades are plain multiples of
	 * that year with no leap days.
	 */
	public final static long 
	SECOND_IN_MILLIS 			= 1_000,
	MINUTE_IN_MILLIS 			= 60_000,
	HOUR_IN_MILLIS 				= 3_600_000,
	DAY_IN_MILLIS 				= 86_400_000,
	WEEK_IN_MILLIS 				= 604_800_000,
	MONTH_IN_MILLIS 			= 2_592_000_000L,
	YEAR_IN_MILLIS 				= 31_536_000_000L,
	TEN_YEAR_IN_MILLIS 			= 315_360_000_000L,
	FIFTY_YEAR_IN_MILLIS 		= 1_576_800_000_000L,
	ONE_HUNDRED_YEAR_IN_MILLIS 	= 3_153_600_000_000L;
		
	public static final DateTimeInterval DEFAULT = YEAR;

	@JsonValue
	@Override
	public String toString() { return name().toLowerCase(); }
	
	/**
	 * TEN_YEAR gives "315360000000", and QUARTER falls to the default and gives "quarter".
	 */
	public String asElasticSearchTimeIntervalString() {
		switch (this) {
		case TEN_YEAR:
			return Long.toString(TEN_YEAR_IN_MILLIS);
		case FIFTY_YEAR:
			return Long.toString(FIFTY_YEAR_IN_MILLIS);
		case ONE_HUNDRED_YEAR:
			return Long.toString(ONE_HUNDRED_YEAR_IN_MILLIS);
		default:
			return name().toLowerCase();
		}
	}
	
	/**
	 * Case-insensitive like the accuracy lookup; null or an unknown name throws
	 * IllegalArgumentException listing all names.
	 */
	@JsonCreator
	public static DateTimeInterval fromString(String jsonString) {
		for (DateTimeInterval interval : DateTimeInterval.values()) {
			if (interval.name().equalsIgnoreCase(jsonString)) {
				return interval;
		    }
		}
		throw new IllegalArgumentException("invalid order by:" + toString(values()));
	}
	
	private static String toString(DateTimeInterval[] values) {
		StringBuilder builder = new StringBuilder();
		for (DateTimeInterval interval : values) {
			builder.append(interval.toString()).append(", ");
		}
		return builder.substring(0, builder.length()-2);
	}
}

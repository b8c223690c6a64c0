package com.ralnoro.finserv.common.analysis.data.model.datetime;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Defines the interval used for date time grouping operations.
 * 
 */
public enum DateTimeInterval
{
	/**
	 * Unlike DateTimeAccuracy, this adds QUARTER and WEEK and has no MILLISECOND.
	 */
	ONE_HUNDRED_YEAR, FIFTY_YEAR, TEN_YEAR, YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND;
	
	/** Number of milliseconds in one second. */
	public static final long SECOND_IN_MILLIS = 1000;
	
	/** Number of milliseconds in one minute. */
	public static final long MINUTE_IN_MILLIS = 60000;
	
	/** Number of milliseconds in one hour. */
	public static final long HOUR_IN_MILLIS = 3600000;
	
	/** Number of milliseconds in one day */
	public static final long DAY_IN_MILLIS = 86400000;
	
	/** Number of milliseconds in one week. */
	public static final long WEEK_IN_MILLIS = 604800000;
	
	/** Number of milliseconds in one month. */
	public static final long MONTH_IN_MILLIS = 2592000000L;
	
	/** Number of milliseconds in one year. */
	public static final long YEAR_IN_MILLIS = 31536000000L;
	
	/** Number of milliseconds in ten years. */
	public static final long TEN_YEAR_IN_MILLIS = 315360000000L;
	
	/** Number of milliseconds in fifty years. */
	public static final long FIFTY_YEAR_IN_MILLIS = 1576800000000L;
	
	/** Number of milliseconds in one hundred years. */
	public static final long ONE_HUNDRED_YEAR_IN_MILLIS = 3153600000000L;

	public static final DateTimeInterval DEFAULT = YEAR;
	
	/**
	 * Lowercase JSON form; fromString accepts any case, so values round-trip.
	 */
	@Override
	@JsonValue
	public String toString()
	{
		return name().toLowerCase();
	}

	/**
	 * Converts the enum to an Elastic Search compatible 
	 * time interval string.
	 * 
	 * @return String mapping to Elastic Search interval.
	 */
	public String asElasticSearchTimeIntervalString()
	{
		// The three multi-year intervals are sent as a fixed millisecond count using 365-day
		// years. For example, TEN_YEAR gives 10 * 31536000000 = "315360000000". Every other
		// interval goes as its lowercase name, such as "quarter".
		switch (this)
		{
		case TEN_YEAR:
			return Long.toString(10*DateTimeInterval.YEAR_IN_MILLIS);
		case FIFTY_YEAR:
			return Long.toString(50*DateTimeInterval.YEAR_IN_MILLIS);
		case ONE_HUNDRED_YEAR:
			return Long.toString(100*DateTimeInterval.YEAR_IN_MILLIS);
		default:
			return this.name().toLowerCase();
		}
	}
	
	/**
	 * Creates an interval enum from a string.
	 * 
	 * @param jsonString The JSON string used to create the interval type.
	 * @return The matching interval type.
	 * @throws IllegalArgumentException if the name could not be mapped to 
	 *          a valid interval.
	 */
	@JsonCreator public static DateTimeInterval fromString(String jsonString)
	{
		for (DateTimeInterval interval : DateTimeInterval.values())
		{
			if (interval.name().equalsIgnoreCase(jsonString))
			{
				return interval;
			}
		}
		// A null or unmatched string throws here; the message lists every lowercase name.
		throw new IllegalArgumentException("invalid order by:" + DateTimeInterval.toString(DateTimeInterval.values()));
	}
	
	private static String toString(DateTimeInterval[] values)
	{
		StringBuilder builder = new StringBuilder();
		for(DateTimeInterval interval : values)
		{
			builder.append(interval.toString());
			builder.append(", ");
		}
		return builder.substring(0, builder.length() -2); //remove ", "
	}
}

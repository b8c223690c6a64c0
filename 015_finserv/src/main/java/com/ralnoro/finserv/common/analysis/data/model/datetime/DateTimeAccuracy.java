package com.ralnoro.finserv.common.analysis.data.model.datetime;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Specifies the general accuracy of datetime information.
 */
public enum DateTimeAccuracy
{
	/**
	 * Constants run from coarsest to finest, so reordering them changes what ordinal() and
	 * compareTo() return.
	 */
	ONE_HUNDRED_YEAR, FIFTY_YEAR, TEN_YEAR, YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, MILLISECOND;
	
	/** Default datetime accuracy **/
	public static final DateTimeAccuracy DEFAULT = DAY;
	
	/**
	 * Written lowercase by Jackson and read back case-insensitively by fromString, so "day" and
	 * "DAY" both give DAY.
	 */
	@Override
	@JsonValue
	public String toString()
	{
		return name().toLowerCase();
	}

	/**
	 * Creates an accuracy enum from a string.
	 * 
	 * @param jsonString The JSON string used to create the accuracy type.
	 * @return The matching accuracy type.
	 * @throws IllegalArgumentException if the name could not be mapped to 
	 *          a valid accuracy.
	 */
	@JsonCreator public static DateTimeAccuracy fromString(String jsonString)
	{
		for (DateTimeAccuracy accuracy : DateTimeAccuracy.values())
		{
			if (accuracy.name().equalsIgnoreCase(jsonString))
			{
				return accuracy;
			}
		}
		// A null or unknown string matches nothing and ends here, since equalsIgnoreCase(null) is
		// false.
		throw new IllegalArgumentException("accuracy must be one of: " + DateTimeAccuracy.toString(DateTimeAccuracy.values()));
	}
	
	private static String toString(DateTimeAccuracy[] values)
	{
		StringBuilder builder = new StringBuilder();
		for(DateTimeAccuracy interval : values)
		{
			builder.append(interval.toString());
			builder.append(", ");
		}
		// Drops the trailing ", "; needs at least one value, which values() always has.
		return builder.substring(0, builder.length() -2); //remove ", "
	}

}

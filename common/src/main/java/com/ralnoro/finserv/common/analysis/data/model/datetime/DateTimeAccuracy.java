/*
 * Ranks date-time precision from coarsest (a hundred years) to finest (a millisecond), with DAY as
 * the default, and reads and writes each constant in JSON as its lower-case name.
 */
package com.ralnoro.finserv.common.analysis.data.model.datetime;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DateTimeAccuracy {
	ONE_HUNDRED_YEAR, 
	FIFTY_YEAR, 
	TEN_YEAR, 
	YEAR, 
	MONTH, 
	DAY, 
	HOUR, 
	MINUTE, 
	SECOND, 
	MILLISECOND;
	
	public static final DateTimeAccuracy DEFAULT = DAY;

	@JsonValue
	@Override
	public String toString() { return name().toLowerCase(); }
	
	/**
	 * Matching ignores case, so "Day" and "DAY" both give DAY; null or an unknown name matches
	 * nothing and throws, listing every accepted name.
	 */
	@JsonCreator
	public static DateTimeAccuracy fromString(String jsonString) {
		for (DateTimeAccuracy accuracy : DateTimeAccuracy.values()) {
			if (accuracy.name().equalsIgnoreCase(jsonString)) {
				return accuracy;
		    }
		}
		throw new IllegalArgumentException("accuracy must be one of: " + toString(values()));
	}
	
	private static String toString(DateTimeAccuracy[] values) {
		StringBuilder builder = new StringBuilder();
		for (DateTimeAccuracy accuracy : values) {
			builder.append(accuracy.toString()).append(", ");
		}
		// Cuts the trailing ", " left by the loop, so "year, month, " becomes "year, month".
		return builder.substring(0, builder.length()-2);
	}
}

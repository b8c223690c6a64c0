package com.ralnoro.finserv.creditfraud.common.util;

import java.util.GregorianCalendar;

/**
 * Constants shared by the informats and the analysis server.
 */
public class Constants {

	/** Milliseconds between 1960-01-01 and 1970-01-01 in the default time zone. */
	public static final long MSEC_1960_TO_1970 = (new GregorianCalendar(1970,0,1,0,0,0)).getTimeInMillis()
				- (new GregorianCalendar(1960,0,1,0,0,0)).getTimeInMillis();

	/** Bounds used where a range has no minimum or maximum. */
	public static final double LONG_MAX_VALUE_AS_DOUBLE = (double) Long.MAX_VALUE;
	public static final double LONG_MIN_VALUE_AS_DOUBLE = (double) Long.MIN_VALUE;
}

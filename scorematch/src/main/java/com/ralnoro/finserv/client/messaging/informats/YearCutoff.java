package com.ralnoro.finserv.client.messaging.informats;

/**
 * Controls how two-digit years are expanded to four-digit years.
 * Uses YY as the last two digits of the year, and calculates the first two digits with respect to 
 * year cutoff via this class
 *
 */
public class YearCutoff {
	/** The default year cutoff. */
	public static final int DEFAULT_YEAR = 1920;
	/**
	 * Static state is shared by every reader, so setYearCutoff changes every later two-digit year.
	 */
	private static int YEARCUTOFF;
	private static int YY;
	private static int CENTURY1;
	private static int CENTURY2;
	
	static {
		setYearCutoff(DEFAULT_YEAR);
	}
	
	
	/**
	 * Returns the year cutoff
	 * @return the year cutoff
	 */
	public static int getYearCutoff() {
		return YEARCUTOFF;
	}
	
	/**
	 * Sets a year cutoff
	 * @param year to use as reference
	 */
	public static void setYearCutoff(int year) {
		YEARCUTOFF = year;
		// For 1920: YY 20, CENTURY1 1900, CENTURY2 2000.
		YY = year % 100;
		CENTURY1 = year - YY;
		CENTURY2 = CENTURY1 + 100;
	}
	
	/**
	 * Gets a four-digit year for a given two-digit year
	 * @param yy a numeric representation of years 0-99
	 * @return the long form year
	 */
	public static int getYear(int yy) {
		// Years from YY up stay in the cutoff's century and lower ones move to the next, covering
		// 1920 to 2019 by default.
		int yyyy = yy >= YY ? yy + CENTURY1 : yy + CENTURY2;
		return yyyy;
	}
}

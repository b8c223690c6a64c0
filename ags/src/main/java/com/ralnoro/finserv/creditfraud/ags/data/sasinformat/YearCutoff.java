package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

/**
 * Year window when converting from YY to YYYY
 */
public class YearCutoff
{
	/**
	 * Default year cutoff 
	 */
	public static final int DEFAULT_YEAR = 1920;
	
	/**
	 * Use the default of 1920 to calculate the cutoff: 1920-2019. Thus, "10" -> 2010, "22" -> 1922.
	 */
	private static int YEARCUTOFF = 1920; // DEFAULT_YEAR

	/**
	 * Lower 2 digits of YEARCUTOFF
	 */
	private static int YY = YEARCUTOFF % 100;

	/**
	 * Century of YEARCUTOFF
	 */
	private static int CENTURY1 = YEARCUTOFF - YY;

	/**
	 * Century after CENTURY1
	 */
	private static int CENTURY2 = CENTURY1 + 100;

	/**
	 * Get the 4-digit year that represents the start of a 100-year window for 2-digit years.
	 * @return Lower bound year to adjust 2-digit dates
	 */
	public static int getYearCutoff()
	{
		return YEARCUTOFF;
	}

	/**
	 * Set the 4-digit year cutoff that represents the start of a 100-year window for 2-digit years.
	 * @param yearCutoff Cutoff year (e.g., 1920)
	 */
	public static void setYearCutoff(int yearCutoff)
	{
		// Static, so the new cutoff applies to every parser; the derived fields are recomputed
		// together so getYear stays consistent.
		YEARCUTOFF = yearCutoff;
		YY = YEARCUTOFF % 100;
		CENTURY1 = YEARCUTOFF - YY;
		CENTURY2 = CENTURY1 + 100;
	}

	/**
	 * Get the 4-digit year for an input 2-digit year. Uses the configured YEARCUTOFF and the assumed century to
	 * calculate. Thus, "10" -> 2010, "22" -> 1922. This should always be applied to dates with 2-digit years.
	 * @param yy The input 2-digit year
	 * @return 4-digit year 
	 */
	public static int getYear(int yy)
	{
		// The window runs from the cutoff through 99 years later: with 1950, 49 gives 2049 and 50
		// gives 1950.
		int century = yy >= YY ? CENTURY1 : CENTURY2;
		int yyyy = yy + century;
		return yyyy;
	}
}

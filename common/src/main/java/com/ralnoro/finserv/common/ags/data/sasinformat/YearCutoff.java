package com.ralnoro.finserv.common.ags.data.sasinformat;

/**
 * The SAS YEARCUTOFF variable specifies the first year
 * defined by a 100-year span that the system uses to
 * interpret two-digit year values. 
 * 
 * Default is YEARCUTOFF=1920
 */
public class YearCutoff {
	
	/** default value for YEAR CUTOFF */
	public static final int DEFAULT_YEAR = 1920;
	
	private static int YEARCUTOFF;
	private static int YY;
	private static int CENTURY1;
	private static int CENTURY2;
	
	static {
		setYearCutoff(DEFAULT_YEAR);
	}
	
	public static int getYearCutoff() {
		return YEARCUTOFF;
	}
	
	/**
	 * This is static, so it applies to every parser in the JVM. For example, 1920 gives YY 20,
	 * CENTURY1 1900 and CENTURY2 2000.
	 */
	public static void setYearCutoff(int yearCutoff) {
		YEARCUTOFF = yearCutoff;
		YY = yearCutoff % 100;
		CENTURY1 = yearCutoff - YY;
		CENTURY2 = CENTURY1 + 100;
	}
	
	public static int getYear(int yy) {
		// With 1920, 20 gives 1920 and 19 gives 2019.
		int yyyy = yy + ((yy >=YY) ? CENTURY1 : CENTURY2); 
		return yyyy;
	}

}

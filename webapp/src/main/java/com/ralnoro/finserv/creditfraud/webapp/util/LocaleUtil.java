/*
 * Rewrites a currency pattern using a locale's own symbols. The List and Enumeration overloads
 * first let ResourceBundleUtil pick a supported locale from the caller's preferences, then
 * delegate to the Locale overload, which does the conversion.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class LocaleUtil {
	
	private LocaleUtil() {
		// Util class not intended to be instantiated; intentionally empty private constructor 
	}
	
	public static String getLocalizedCurrencyFormat( String currencyFormat, List<Locale> locales ) {		
		Locale supportedLocale = ResourceBundleUtil.getSupportedLocale(locales);
		return getLocalizedCurrencyFormat( currencyFormat, supportedLocale );
	}

	public static String getLocalizedCurrencyFormat( String currencyFormat, Enumeration<Locale> locales ) {		
		Locale supportedLocale = ResourceBundleUtil.getSupportedLocale(locales);
		return getLocalizedCurrencyFormat( currencyFormat, supportedLocale );
	}

	/**
	 * Example: "#,##0.00" with a German locale returns "#.##0,00"; an invalid pattern makes
	 * applyPattern throw IllegalArgumentException.
	 */
	public static String getLocalizedCurrencyFormat( String currencyFormat, Locale locale ) {		
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		DecimalFormat df = (DecimalFormat) nf;
		df.applyPattern(currencyFormat);
		return df.toLocalizedPattern();
	}

}

package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Text helpers for the PDF report export.
 */
public final class ITextUtils {

	private static final Log log = LogFactory.getLog(ITextUtils.class);

	private ITextUtils() {
	}

	/** Formats value with the DecimalFormat pattern format in the default locale. */
	public static String formatNumber(String format, String value) {
		return formatNumber(format, value, Locale.getDefault());
	}

	/**
	 * Formats value with the DecimalFormat pattern format, using the symbols of locale. A blank
	 * format or a value that is not a number is returned unchanged.
	 */
	public static String formatNumber(String format, String value, Locale locale) {
		if (format == null || format.trim().length() == 0 || value == null || value.trim().length() == 0) {
			return value;
		}
		try {
			DecimalFormat df = new DecimalFormat(format,
					DecimalFormatSymbols.getInstance(locale != null ? locale : Locale.getDefault()));
			return df.format(new BigDecimal(value.trim()));
		} catch (RuntimeException e) {
			log.debug("Not a number: " + value + " (" + e.getMessage() + ")");
			return value;
		}
	}

	/** Turns a property name into header words: "alertTypeCode" becomes "Alert Type Code". */
	public static String camelCaseToWord(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length() + 8);
		sb.append(Character.toUpperCase(text.charAt(0)));
		for (int i = 1; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isUpperCase(c) && !Character.isUpperCase(text.charAt(i - 1))) {
				sb.append(' ');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}

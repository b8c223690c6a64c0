package com.ralnoro.finserv.creditfraud.fcm.web.util;

import java.util.regex.Pattern;

import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.view.html.CalcBuilder;
import org.extremecomponents.util.HtmlBuilder;

/**
 * Calculation-row helpers for the report views: the default calc layout of extremecomponents, a
 * check of column aliases, and durations in seconds written as hours:minutes:seconds.
 */
public final class CalcBuilder2 {

	private CalcBuilder2() {
	}

	/** Returns true when alias contains pattern, ignoring case. */
	public static boolean patternMatch(String alias, String pattern) {
		if (alias == null || pattern == null) {
			return false;
		}
		return Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE).matcher(alias).find();
	}

	/** Writes a number of seconds as HH:MM:SS. */
	public static String convertSecs(Number value) {
		return convertSecs(value, false);
	}

	/**
	 * Writes a number of seconds as HH:MM:SS, or as "Dd HH:MM:SS" (days, hours, minutes, seconds)
	 * when withDays is true.
	 */
	public static String convertSecs(Number value, boolean withDays) {
		if (value == null) {
			return "";
		}
		long secs = Math.round(value.doubleValue());
		boolean negative = secs < 0;
		secs = Math.abs(secs);
		long days = withDays ? secs / 86400 : 0;
		long rest = secs - days * 86400;
		String hms = String.format("%02d:%02d:%02d", rest / 3600, rest % 3600 / 60, rest % 60);
		return (negative ? "-" : "") + (withDays ? days + "d " + hms : hms);
	}

	/** Writes the calculation rows (totals, averages) of the table into html. */
	public static void defaultCalcLayout(HtmlBuilder html, TableModel model) {
		new CalcBuilder(html, model).defaultCalcLayout();
	}
}

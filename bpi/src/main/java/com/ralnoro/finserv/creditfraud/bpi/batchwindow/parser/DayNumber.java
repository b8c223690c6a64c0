package com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DayNumber {
	
	private static final Logger log = Logger.getLogger(DayNumber.class);
	
	/**
	 * Parse the given list of tokens and return a list of Integer instances
	 * where the value -1 represent the LAST day of month.  If any of the
	 * tokens does not parse to a valid day number, then null is returned.
	 * 
	 * @param tokens The tokens to parse, presumably a day number as a String
	 * @return A list of Integer instances
	 */
	public static List<Integer> parse(List<String> tokens) {
		// All or nothing: one bad token makes the whole result null, while an empty token list
		// gives an empty list, not null.
		List<Integer> list = new ArrayList<Integer>();
		for (String token: tokens) {
			Integer dayNumber = parse(token);
			if (dayNumber == null) {
				return null;
			}
			list.add(dayNumber);
		}
		return list;
	}
	
	/**
	 * Parse the given text and return an Integer instance
	 * where the value -1 represent the LAST day of month.  If the
	 * token does not parse to a valid day number, then null is returned.
	 * 
	 * @param token The token to parse, presumably a day number as a String
	 * @return An Integer instance or null if the token is not valid
	 */
	public static Integer parse(String token) {
		// "last" in any case maps to the sentinel -1 for the last day of the month.
		if (token.equalsIgnoreCase("LAST")) {
			return Integer.valueOf(-1);
		}
		
		try {
			int dayNumber = Integer.parseInt(token);
			// Accepts 1 to 31 for every month; whether the day exists in a given month is not
			// checked here.
			if (dayNumber < 1 || dayNumber > 31) {
				if (log.isTraceEnabled()) {
					String pattern = "''{0}'' is outside the range of valid month numbers";
					String message = MessageFormat.format(pattern, dayNumber);
					log.trace(message);
				}
				return null;
			}
			return Integer.valueOf(dayNumber);
		} catch (NumberFormatException e) {
			if (log.isTraceEnabled()) {
				String pattern = "''{0}'' is not a valid month number";
				String message = MessageFormat.format(pattern, token);
				log.trace(message);
			}
			return null;
		}
	}
	
	/**
	 * Return a String representation of the given list of day numbers
	 * separated by a comma.
	 * 
	 * @param list The list of numbers
	 * @return The comma separated day numbers
	 */
	public static String toString(List<Integer> list) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(toString(list.get(i)));
		}
		String output = sb.toString();
		return output;
	}
	
	/**
	 * -1 is printed as "Last", which parse reads back because it ignores case.
	 */
	public static String toString(int dayNumber) {
		return (dayNumber == -1) ? "Last" : String.valueOf(dayNumber);
	}
}

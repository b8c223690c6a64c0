package com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class YearNumber {
	
	private static final Logger log = Logger.getLogger(YearNumber.class);
	
	/**
	 * Parse the given year number and return an Integer instance if the
	 * input string represents a valid year number; otherwise null is 
	 * returned.
	 * 
	 * @param yearName The year number to parse
	 * @return The Integer representing the year number or null
	 */
	public static Integer parse(String yearName) throws NumberFormatException {
		try {
			int year = Integer.parseInt(yearName);
			// Only years 1900 to 2100 inclusive are accepted, e.g. "99" is rejected rather than
			// read as a short year.
			if (year < 1900 || year > 2100) {
				if (log.isTraceEnabled()) {
					String pattern = "''{0}'' is outside the range of valid years";
					String message = MessageFormat.format(pattern, yearName);
					log.trace(message);
				}
				return null;
			}
			return year;
		} catch (NumberFormatException e) {
			// Non-numeric text gives null, the same result as an out-of-range year.
			return null;
		}
	}
	
	/**
	 * All or nothing: any invalid token makes the whole list null; an empty token list gives an
	 * empty list.
	 */
	public static List<Integer> parse(List<String> tokens) {
		List<Integer> yearNumbers = new ArrayList<Integer>();
		for (String token : tokens) {
			Integer yearNumber = parse(token);
			if (yearNumber == null) {
				if (log.isTraceEnabled()) {
					String pattern = "''{0}'' is not a list of valid year numbers";
					String message = MessageFormat.format(pattern, tokens);
					log.trace(message);
				}
				return null;
			}
			yearNumbers.add(yearNumber);
		}
		return yearNumbers;
	}

	/**
	 * Years are joined with commas and no spaces, e.g. [2020, 2021] gives "2020,2021".
	 */
	public static String toString(List<Integer> yearList) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < yearList.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(yearList.get(i));
		}
		String output = sb.toString();
		return output;
	}
}

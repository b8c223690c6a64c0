package com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindowException;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.DateFilter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DateFilterParser {
	
	private static final Logger log = Logger.getLogger(DateFilterParser.class);
	
	/**
	 * Parse the string and return a DateFilter.
	 * 
	 * @param input The value to parse, like 'friday' or 'jan,feb 31'
	 * @return A date filter parsed from the value
	 * @throws BatchWindowException if no date filter could be parsed
	 */
	public static DateFilter parse(String input) throws BatchWindowException {
		if (log.isTraceEnabled()) {
			log.trace("Parsing " + input + " for a date filter");
		}
		DateFilter dateFilter = null;
		List<String> fields = new ArrayList<String>();
		// The input needs no trim here because the caller's split leaves no leading or trailing
		// whitespace.
		for (String field : input.split("\\s+")) { // whitespace 1+ times
			fields.add(field);
		}
		
		// Try each kind of date filter in turn until one parses
		
		if (dateFilter == null) {
			dateFilter = DayOfWeekFilterParser.parse(fields);
		}
		if (dateFilter == null) {
			dateFilter = DayOfMonthFilterParser.parse(fields);
		}
		if (dateFilter == null) {
			dateFilter = DayOfWeekInMonthFilterParser.parse(fields);
		}
		
		if (dateFilter == null) {
			String pattern = "Could not parse date filter from {0}";
			String message = MessageFormat.format(pattern, input);
			throw new ParsingException(message);
		}
		return dateFilter;
	}
	
	public static List<String> parseCSVList(String input) {
		List<String> list = new ArrayList<String>();
		// String.split drops trailing empty tokens, e.g. "jan,feb," gives [jan, feb], but
		// "jan,,feb" keeps an empty middle token.
		for (String token : input.split(",")) {
			list.add(token);
		}
		return list;
	}
}

/*
 * Builds a DayOfMonthFilter from whitespace-separated fields, each a comma-separated list. The
 * first field must parse as day numbers through DayNumber, where LAST becomes -1. Each later field
 * fills the month list or the year list, and each of these is accepted once. A field that fits
 * neither makes parse return null rather than throw, so DateFilterParser can try the next filter
 * kind.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.MonthName;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.DateFilter;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.DayOfMonthFilter;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class DayOfMonthFilterParser {
	
	private static final Logger log = Logger.getLogger(DayOfMonthFilterParser.class);
	
	public static DateFilter parse(List<String> fields) {
		DayOfMonthFilter datefilter = new DayOfMonthFilter();
		
		// An empty field list yields null, not an empty filter.
		if (fields.size() == 0) {
			log.trace("No day number list found");
			return null;
		}
		
		List<Integer> dayOfMonthList = null;
		List<MonthName> monthList = null;
		List<Integer> yearList = null;
		
		for (String field: fields) {
			
			List<String> tokens = DateFilterParser.parseCSVList(field);
			
			if (dayOfMonthList == null) {
				dayOfMonthList = DayNumber.parse(tokens);
				if (dayOfMonthList != null) {
					datefilter.getDayOfMonthList().addAll(dayOfMonthList);
					continue;
				}
				log.trace("First field is not a list of day of week names");
				return null;
			}
			
			// Years may come before months, because a failed month parse leaves monthList null for
			// the next field. A second month list falls through to the year check and fails.
			if (monthList == null) {
				monthList = MonthName.parse(tokens);
				if (monthList != null) {
					datefilter.getMonthList().addAll(monthList);
					continue;
				}
			}
			
			if (yearList == null) {
				yearList = YearNumber.parse(tokens);
				if (yearList != null) {
					datefilter.getYearList().addAll(yearList);
					continue;
				}
			}
			
			// only month and year names are allowed
			
			String pattern = "{0} is not a list of month or year names";
			String message = MessageFormat.format(pattern, field);
			log.trace(message);
			return null;
		}
		
		log.trace("Day of month filter created");
		
		return datefilter;
	}
}

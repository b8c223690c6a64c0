/*
 * Builds a DayOfWeekFilter from whitespace-separated fields, each split on commas. The first field
 * must be a list of day names. Later fields fill a month list and a year list, each at most once
 * and in either order. Any field that fits none of these makes parse return null, which
 * DateFilterParser treats as "not this kind" and moves on to the day-of-month parser.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.DayName;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.MonthName;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.DateFilter;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.DayOfWeekFilter;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class DayOfWeekFilterParser {
	
	private static final Logger log = Logger.getLogger(DayOfWeekFilterParser.class);
	
	public static DateFilter parse(List<String> fields) {
		DayOfWeekFilter datefilter = new DayOfWeekFilter();
		
		if (fields.size() == 0) {
			log.trace("No day name list found");
			return null;
		}
		
		List<DayName> dayOfWeekList = null;
		List<MonthName> monthList = null;
		List<Integer> yearList = null;
		
		for (String field: fields) {
			
			List<String> tokens = DateFilterParser.parseCSVList(field);
			
			// Only the first field is checked for day names. A failure here rejects the whole
			// input at once.
			if (dayOfWeekList == null) {
				dayOfWeekList = DayName.parse(tokens);
				if (dayOfWeekList != null) {
					datefilter.getDayOfWeekList().addAll(dayOfWeekList);
					continue;
				}
				log.trace("First field is not a list of day of week names");
				return null;
			}
			
			if (monthList == null) {
				monthList = MonthName.parse(tokens);
				if (monthList != null) {
					datefilter.getMonthList().addAll(monthList);
					continue;
				}
			}
			
			// A field reaches here when months are already set or it is not months. If it is not a
			// fresh year list either, the parse ends with null.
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
		
		log.trace("Day of week filter created");
		
		return datefilter;
	}
}

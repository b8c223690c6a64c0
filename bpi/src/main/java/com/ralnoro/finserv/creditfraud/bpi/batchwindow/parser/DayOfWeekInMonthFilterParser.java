/*
 * Builds a DayOfWeekInMonthFilter from whitespace-separated fields. These are one week number,
 * then one day name, then optional month and year lists in either order, each accepted once.
 * DateFilterParser tries this kind last, after the day-of-week and day-of-month parsers have
 * returned null. Like them, parse returns null instead of throwing when the fields do not fit.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.DayName;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.MonthName;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.WeekNumber;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.DateFilter;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.DayOfWeekInMonthFilter;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class DayOfWeekInMonthFilterParser {
	
	private static final Logger log = Logger.getLogger(DayOfWeekInMonthFilterParser.class);
	
	public static DateFilter parse(List<String> fields) {
		DayOfWeekInMonthFilter datefilter = new DayOfWeekInMonthFilter();
		
		if (fields.size() < 1) {
			log.trace("No week number was specified");
			return null;
		}
		// The week number and the day name are both required, so fewer than two fields fail at
		// once. The check above gives the empty case its own trace message.
		if (fields.size() < 2) {
			log.trace("No day of week was specified");
			return null;
		}
		
		WeekNumber weekNumber = null;
		DayName dayName = null;
		
		List<MonthName> monthList = null;
		List<Integer> yearList = null;
		
		for (String field: fields) {
			
			// The week number and the day name are each parsed from the whole field as a single
			// value. Splitting on commas starts only with the third field.
			if (weekNumber == null) {
				weekNumber = WeekNumber.parse(field);
				if (weekNumber == null) {
					if (log.isTraceEnabled()) {
						String pattern = "''{0}'' is not a valid week number";
						String message = MessageFormat.format(pattern, field);
						log.trace(message);
					}
					return null;
				}
				datefilter.setWeekNumber(weekNumber);
				continue;
			}
			
			if (dayName == null) {
				dayName = DayName.parse(field);
				if (dayName == null) {
					if (log.isTraceEnabled()) {
						String pattern = "''{0}'' is not a valid dayname";
						String message = MessageFormat.format(pattern, field);
						log.trace(message);
					}
					return null;
				}
				datefilter.setDayOfWeek(dayName);
				continue;
			}
			
			List<String> tokens = DateFilterParser.parseCSVList(field);
			
			if (monthList == null) {
				monthList = MonthName.parse(tokens);
				if (monthList != null) {
					datefilter.getMonthList().addAll(monthList);
					continue;
				}
			}
			
			// A year list may come before the month list, because a failed month parse leaves
			// monthList null for later fields. A second month list falls through to here and
			// fails.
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
		
		log.trace("Day of week in month filter created");
		
		return datefilter;
	}
}

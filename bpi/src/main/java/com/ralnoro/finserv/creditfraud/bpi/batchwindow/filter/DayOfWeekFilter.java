/*
 * Accepts a date only when its year, month and weekday each appear in the matching list, and an
 * empty list leaves that field open. The lists are created empty and filled through the live lists
 * the getters return. Equality, hashing and the text form all read those lists.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.DayName;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.MonthName;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser.YearNumber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class DayOfWeekFilter implements DateFilter{
	private static final Logger log = Logger.getLogger(DayOfWeekFilter.class);
	
	private List<DayName> dayOfWeekList;
	private List<MonthName> monthList;
	private List<Integer> yearList;
	
	public DayOfWeekFilter(){
		dayOfWeekList = new ArrayList<DayName>();
		monthList = new ArrayList<MonthName>();
		yearList = new ArrayList<Integer>();
	}
	
	@Override
	public boolean accept(Date date){
		// The check keeps the message string from being built when trace logging is off.
		if (log.isTraceEnabled()){
			log.trace("Examining "+date);
		}
		
		// Calendar.getInstance uses the JVM's default time zone, so the weekday and month are
		// those of that zone for the given instant.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);
		MonthName month = MonthName.forMonthNumber(calendar.get(Calendar.MONTH));
		// Calendar numbers weekdays from Sunday as 1 to Saturday as 7, and DayName.forDayNumber
		// maps that number.
		DayName dayOfWeek = DayName.forDayNumber(calendar.get(Calendar.DAY_OF_WEEK));
		
		if (yearList.size() > 0 && !yearList.contains(year)){
			return false;
		}

		if (monthList.size() > 0 && !monthList.contains(month)){
			return false;
		}

		// Checks run year, month, then weekday, and the first miss rejects; with every list empty
		// all dates pass.
		if (dayOfWeekList.size() > 0 && !dayOfWeekList.contains(dayOfWeek)) {
			return false;
		}
		
		return true;
	}

	
	/**
	 * @return the dayOfWeekList
	 */
	public List<DayName> getDayOfWeekList() {
		return dayOfWeekList;
	}


	
	/**
	 * @return the monthList
	 */
	public List<MonthName> getMonthList() {
		return monthList;
	}


	
	/**
	 * @return the yearList
	 */
	public List<Integer> getYearList() {
		return yearList;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Order counts: weekday lists [a, b] and [b, a] make unequal filters, since List.equals
		// compares position by position.
		result = prime * result + (dayOfWeekList == null ? 0 : dayOfWeekList.hashCode());
		result = prime * result + (monthList == null ? 0 : monthList.hashCode());
		result = prime * result + (yearList == null ? 0 : yearList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DayOfWeekFilter other = (DayOfWeekFilter) obj;
		if (dayOfWeekList == null) {
			if (other.dayOfWeekList != null)
				return false;
		} else if (!dayOfWeekList.equals(other.dayOfWeekList))
			return false;
		if (monthList == null) {
			if (other.monthList != null)
				return false;
		} else if (!monthList.equals(other.monthList))
			return false;
		if (yearList == null) {
			if (other.yearList != null)
				return false;
		} else if (!yearList.equals(other.yearList))
			return false;
		return true;
	}


	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		// Weekday text always leads; month and year parts are added, each after a space, only when
		// their lists are non-empty.
		sb.append(DayName.toString(dayOfWeekList));

		if (monthList.size() > 0){
			sb.append(" ");
			sb.append(MonthName.toString(monthList));
		}

		if (yearList.size() > 0){
			sb.append(" ");
			sb.append(YearNumber.toString(yearList));
		}

		String output = sb.toString();
		return output;
	}

}

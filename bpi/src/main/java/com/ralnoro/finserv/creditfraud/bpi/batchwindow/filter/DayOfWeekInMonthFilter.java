package com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.DayName;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.MonthName;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.WeekNumber;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser.YearNumber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Accepts dates that fall on a given day of the week in a given week of the month,
 * such as the first or last Monday, optionally limited to certain months and years.
 */
public class DayOfWeekInMonthFilter implements DateFilter{
	private static final Logger log = Logger.getLogger(DayOfWeekInMonthFilter.class);

	private DayName dayOfWeek;
	private WeekNumber weekNumber;
	private List<MonthName> monthList;
	private List<Integer> yearList;
	
	public DayOfWeekInMonthFilter(){
		monthList = new ArrayList<MonthName>();
		yearList = new ArrayList<Integer>();
	}
	
	@Override
	public boolean accept(Date date){
		// Both the week number and the weekday must be set first. An unset filter rejects every
		// date and logs a warning instead of throwing.
		if (weekNumber == null){
			log.warn("Week number has not been set");
			return false;
		}
		
		if (dayOfWeek == null){
			log.warn("Day of week has not been set");
			return false;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);
		MonthName month = MonthName.forMonthNumber(calendar.get(Calendar.MONTH));
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		
		if (yearList.size() > 0 && !yearList.contains(year)){
			return false;
		}

		if (monthList.size() > 0 && !monthList.contains(month)){
			return false;
		}

		// The weekday must match before the week is checked. DAY_OF_WEEK_IN_MONTH counts
		// occurrences of that weekday from the 1st. Days 1-7 are occurrence 1, 8-14 are 2, and the
		// 15th is 3.
		if (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek.getNumber()) {
			return false;
		}
		else if (calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) == weekNumber.getNumber()) {
			return true;
		}
		else if (weekNumber == WeekNumber.LAST){
			// If asking "last" and we are in the last week of the month then we might still be on the right date (depending on how the month starts and ends).
			calendar.clear();
			// clear() drops the time and any other set fields, so only year, month, weekday and
			// occurrence decide the resolved date.
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month.getNumber());
			calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek.getNumber());
			// -1 counts back from the month's end. Reading DAY_OF_MONTH then resolves it. For
			// example, in a month whose last Friday is the 29th, only the 29th passes.
			calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
			boolean dayMatches = dayOfMonth == calendar.get(Calendar.DAY_OF_MONTH); 
			return dayMatches;
		}
		else{
			return false;
		}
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
		// Returns the internal list. Callers restrict years by adding to it.
		return yearList;
	}

	/**
	 * @return the weekNumber
	 */
	public WeekNumber getWeekNumber() {
		return weekNumber;
	}


	/**
	 * @param weekNumber the weekNumber to set
	 */
	public void setWeekNumber(WeekNumber weekNumber) {
		this.weekNumber = weekNumber;
	}


	/**
	 * @return the dayOfWeek
	 */
	public DayName getDayOfWeek() {
		return dayOfWeek;
	}


	/**
	 * @param dayOfWeek the dayOfWeek to set
	 */
	public void setDayOfWeek(DayName dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (dayOfWeek == null ? 0 : dayOfWeek.hashCode());
		result = prime * result + (monthList == null ? 0 : monthList.hashCode());
		result = prime * result + (weekNumber == null ? 0 : weekNumber.hashCode());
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
		DayOfWeekInMonthFilter other = (DayOfWeekInMonthFilter) obj;
		// The weekday is compared by reference, which is also true when both are null.
		if (dayOfWeek != other.dayOfWeek)
			return false;
		if (monthList == null) {
			if (other.monthList != null)
				return false;
		} else if (!monthList.equals(other.monthList))
			return false;
		if (weekNumber == null) {
			if (other.weekNumber != null)
				return false;
		} else if (!weekNumber.equals(other.weekNumber))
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
		
		sb.append(weekNumber);
		sb.append(" ");
		sb.append(dayOfWeek);

		if (monthList.size() > 0){
			sb.append(" ");
			sb.append(MonthName.toString(monthList));
		}

		if (yearList.size() > 0){
			sb.append(" ");
			sb.append(YearNumber.toString(yearList));
		}

		String output = sb.toString().trim();
		return output;
	}

}

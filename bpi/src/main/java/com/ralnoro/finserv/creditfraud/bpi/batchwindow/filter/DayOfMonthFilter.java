/*
 * Accepts a date only when its year, month and day of month each appear in the matching list, and
 * an empty list puts no limit on its field. The lists start empty and have no setters, so callers
 * fill the live lists the getters return. Equality, hashing and the text form all follow the
 * lists' current contents.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter;

import com.ralnoro.finserv.creditfraud.bpi.DateUtil;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.MonthName;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser.DayNumber;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser.YearNumber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DayOfMonthFilter implements DateFilter{
	private List<Integer> dayOfMonthList;
	private List<MonthName> monthList;
	private List<Integer> yearList;

	public DayOfMonthFilter(){
		dayOfMonthList = new ArrayList<Integer>();
		monthList = new ArrayList<MonthName>();
		yearList = new ArrayList<Integer>();
	}

	@Override
	public boolean accept(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);
		MonthName month = MonthName.forMonthNumber(calendar.get(Calendar.MONTH));
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

		// Year, then month, then day are checked, and the first mismatch rejects; with all three
		// lists empty every date passes.
		if (yearList.size() > 0 && !yearList.contains(year)){
			return false;
		}

		if (monthList.size() > 0 && !monthList.contains(month)){
			return false;
		}

		if (dayOfMonthList.size() > 0 && !dayOfMonthList.contains(dayOfMonth)) {
			// An unlisted day can still pass through the LAST entry: with the list [15, LAST], a
			// date on the 31st is not listed, so it is kept only when DateUtil.isLastDayOfMonth
			// holds for that date.
			if (!dayOfMonthList.contains(LAST) || !DateUtil.isLastDayOfMonth(date)){
				return false;
			}
		}

		return true;
	}
	/**
	 * @return the dayOfMonthList
	 */
	public List<Integer> getDayOfMonthList() {
		return dayOfMonthList;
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
		// Lists are compared element by element in order, so day lists [1, 2] and [2, 1] make
		// unequal filters.
		result = prime * result + ((dayOfMonthList == null) ? 0 : dayOfMonthList.hashCode());
		result = prime * result + ((monthList == null) ? 0 : monthList.hashCode());
		result = prime * result + ((yearList == null) ? 0 : yearList.hashCode());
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
		DayOfMonthFilter other = (DayOfMonthFilter) obj;
		if (dayOfMonthList == null) {
			if (other.dayOfMonthList != null)
				return false;
		} else if (!dayOfMonthList.equals(other.dayOfMonthList))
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
		// Day text comes first even for an empty day list; month and year text follow, each after
		// one space, only when present.
		sb.append(DayNumber.toString(dayOfMonthList));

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

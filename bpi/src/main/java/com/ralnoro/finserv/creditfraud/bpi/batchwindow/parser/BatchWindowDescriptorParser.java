/*
 * Turns one line of batch window text into a BatchWindowDescriptor. parse drops a trailing '#'
 * comment and reads an optional NOT prefix that marks the window as excluded. It then splits the
 * rest at the first run of whitespace, giving the first token to TimeInterval.parse and the
 * remainder to DateFilterParser.parse. DateFilterParser tries the day-of-week, day-of-month and
 * day-of-week-in-month parsers in that order. The results fill an empty BatchWindowDescriptorImpl,
 * and any failure surfaces as a BatchWindowException.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindowException;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.BatchWindowDescriptor;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.DateFilter;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.TimeInterval;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class BatchWindowDescriptorParser {
	
	private static final Logger log = Logger.getLogger(BatchWindowDescriptorParser.class);
	
	/**
	 * Parse the input and return a BatchWindowDescriptor object.
	 * 
	 * @param input The input to parse
	 * @return A BatchWindowDescriptor representing the input
	 * @throws BatchWindowException if the input is not a valid batch window
	 */
	public static BatchWindowDescriptor parse(String input) throws BatchWindowException {
		
		BatchWindowDescriptorImpl descriptor = new BatchWindowDescriptorImpl();
		
		// Remove trailing comment from input
		int p = input.indexOf('#');
		// Everything from the first '#' on is dropped, so 'a b # note' becomes 'a b '.
		if (p > -1) {
			input = input.substring(0, p);
		}
		
		input = input.trim();
		
		// If input line starts with NOT or not, then set included to false.
		if (input.toUpperCase().startsWith("NOT")) {
			// The prefix check ignores case, so 'not' also excludes. The trim removes the
			// whitespace that separated the prefix from the interval.
			descriptor.setIncluded(false);
			input = input.substring("NOT".length()).trim();
		}
		
		// The limit of 2 keeps all later fields together, so 'a b c' gives ['a', 'b c'] and the
		// date filter part may hold several fields.
		String section[] = input.split("\\s+", 2); // whitespace 1+ times
		// An empty line splits into one empty string, so it is rejected here, as is an interval
		// with nothing after it.
		if (section.length != 2) {
			String pattern = "Expected time interval and date filter. Found {0} fields in {1}";
			String message = MessageFormat.format(pattern, section.length, input);
			log.warn(message);
			throw new ParsingException(message);
		}
		
		// Parse time interval
		TimeInterval interval = TimeInterval.parse(section[0]);
		// The message is only formatted when debug logging is on. The doubled quotes are
		// MessageFormat's escape for a literal single quote.
		if (log.isDebugEnabled()) {
			String pattern = "Time interval is ''{0}''";
			String message = MessageFormat.format(pattern, interval);
			log.debug(message);
		}
		descriptor.setTimeInterval(interval);
		
		// Parse date filter
		DateFilter dateFilter = DateFilterParser.parse(section[1]);
		if (log.isDebugEnabled()) {
			String dfClass = dateFilter.getClass().getName();
			// Keeps only the simple class name, so 'a.b.DayOfWeekFilter' becomes
			// 'DayOfWeekFilter'.
			dfClass = dfClass.substring(dfClass.lastIndexOf('.')+1);
			String pattern = "Date filter value=''{0}'', class=''{1}''";
			String message = MessageFormat.format(pattern, dateFilter.toString(), dfClass);
			log.debug(message);
		}
		descriptor.setDateFilter(dateFilter);
		
		if (log.isDebugEnabled()) {
			String pattern = "Batch window descriptor is ''{0}''";
			String message = MessageFormat.format(pattern, descriptor);
			log.debug(message);
		}
		
		return descriptor;
	}
	
	// Mutable implementation of the BatchWindowDescriptor interface. The
	// parser creates an empty instance and then populates it.
	static class BatchWindowDescriptorImpl implements BatchWindowDescriptor {
		private boolean included = true;
		private TimeInterval timeInterval;
		private DateFilter dateFilter;
		public boolean isIncluded() {
			return included;
		}
		public void setIncluded(boolean included) {
			this.included = included;
		}
		public TimeInterval getTimeInterval() {
			return timeInterval;
		}
		public void setTimeInterval(TimeInterval timeInterval) {
			this.timeInterval = timeInterval;
		}
		public DateFilter getDateFilter() {
			return dateFilter;
		}
		public void setDateFilter(DateFilter dateFilter) {
			this.dateFilter = dateFilter;
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			if (!isIncluded()) {
				sb.append("not ");
			}
			sb.append(timeInterval.toString());
			sb.append(' ');
			sb.append(dateFilter);
			String output = sb.toString();
			return output;
		}
		/**
		 * Included descriptors sort before excluded ones. Within the same inclusion,
		 * TimeInterval.compareTo alone decides the order, so descriptors that differ only in date
		 * filter compare as 0.
		 */
		public int compareTo(BatchWindowDescriptor that) {
			// included are always before excluded
			if (this.isIncluded() && !that.isIncluded()) {
				return -1;
			}
			if (!this.isIncluded() && that.isIncluded()) {
				return 1;
			}
			return this.getTimeInterval().compareTo(that.getTimeInterval());
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((dateFilter == null) ? 0 : dateFilter.hashCode());
			// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
			result = prime * result + (included ? 1231 : 1237);
			result = prime * result
					+ ((timeInterval == null) ? 0 : timeInterval.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// This is an exact class match, so another BatchWindowDescriptor implementation with
			// equal values is not equal.
			if (getClass() != obj.getClass()) {
				return false;
			}
			BatchWindowDescriptorImpl other = (BatchWindowDescriptorImpl) obj;
			if (dateFilter == null) {
				if (other.dateFilter != null) {
					return false;
				}
			} else if (!dateFilter.equals(other.dateFilter)) {
				return false;
			}
			if (included != other.included) {
				return false;
			}
			if (timeInterval == null) {
				if (other.timeInterval != null) {
					return false;
				}
			} else if (!timeInterval.equals(other.timeInterval)) {
				return false;
			}
			return true;
		}
	}
}

/*
 * Exposes a time interval, date filter and included flag, and is comparable.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter;

public interface BatchWindowDescriptor extends Comparable<BatchWindowDescriptor>{
	public boolean isIncluded();
	public TimeInterval getTimeInterval();
	public DateFilter getDateFilter();
}

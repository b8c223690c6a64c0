/*
 * Decides whether a date is accepted; LAST (-1) is a day-list sentinel.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter;

import java.util.Date;

public interface DateFilter {
	public static final int LAST = -1;
	public boolean accept(Date date);	
	public boolean equals(Object obj);
}

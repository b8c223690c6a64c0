/*
 * Holds the paging state for a list: total row count, the start row of the current page, the page
 * size and the sort column and order. navigate moves the start row according to one of the
 * direction constants, and getEndRow derives the last row of the page from that start. navigate
 * treats rows as numbered from 1.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

/**
 * A bean used to support navigating through a list and 
 * loading a subset of the list to display. 
 */
public class ListNavigator {
	
	public static final String NAVIGATE_FIRST = "NAVIGATE_FIRST";
	public static final String NAVIGATE_LAST = "NAVIGATE_LAST";
	public static final String NAVIGATE_NEXT = "NAVIGATE_NEXT";
	public static final String NAVIGATE_PREVIOUS = "NAVIGATE_PREVIOUS";
	public static final String NAVIGATE_SAME = "NAVIGATE_SAME";
	
	private int totalRows;
	private int startRow;
	private int rowsPerPage;
	private String sortColumn;	
	private String sortOrder;	

	
	public int getRowsPerPage() {
		return rowsPerPage;			
	}
	
	public String getSortColumn() {		
		return sortColumn;		
	}

	public String getSortOrder() {		
		return sortOrder;		
	}

	public int getStartRow() {		
		return startRow;		
	}

	public int getTotalRows() {
		return totalRows;
	}
	
	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	public void setSortColumn(String sortColumn) {
		this.sortColumn = sortColumn;		
	}	
	
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;		
	}	
	
	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}	
	
	public int getEndRow() {
		int endRow = 0;
		// With 10 rows per page and 25 rows in total, a start of 21 gives 31 > 25, so the end is
		// 25; a start of 11 gives 21, so the end is 20.
		if ((startRow + rowsPerPage) > totalRows) {
			endRow = totalRows;			
		}
		else {
			endRow = (startRow + rowsPerPage) - 1;
		}
		return endRow;
	}
	
	/*
	 * Navigate to the first, last, next, or previous page 
	 * based on the direction passed in.
	 */
	public synchronized void navigate(String direction) {

		int newStartRow = 0;
		
		if (direction.equals(NAVIGATE_NEXT)) {
			newStartRow = getStartRow() + getRowsPerPage();
			int currCount =0;
			currCount = getTotalRows();
			// Moving next is skipped when the new start would pass the total; for example, from
			// start 21 with 10 per page and 25 rows the page stays at 21.
			if (newStartRow <= currCount) {				
				startRow = newStartRow;
			}

		} else if (direction.equals(NAVIGATE_PREVIOUS)) {
			newStartRow = getStartRow() - getRowsPerPage();
			// A step back that would go below row 1 is clamped to 1.
			if (newStartRow >= 1) {				
				startRow = newStartRow;
			} else {				
				startRow = 1;
			}
		} else if (direction.equals(NAVIGATE_FIRST)) {
			startRow = 1;

		} else if (direction.equals(NAVIGATE_LAST)) {
			int rpp = getRowsPerPage();
			int tr = getTotalRows();
			// A page size of zero throws ArithmeticException here. With 10 per page, 25 rows leave
			// a remainder of 5 and start at 21, and 30 rows leave none and also start at 21.
			int numPages = tr / rpp;
			int remain = tr % rpp;
			if (remain != 0) {
				startRow = (numPages * rpp) + 1;
			} else {
				startRow = ((numPages * rpp) - rpp) + 1;
			}
		} 
	}
}

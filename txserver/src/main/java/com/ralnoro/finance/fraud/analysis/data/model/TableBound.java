package com.ralnoro.finance.fraud.analysis.data.model;

/**
 * A bound on one table, known by the table name.
 */
public class TableBound {

	private final String name;

	public TableBound(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

/*
 * Named holder for a type's row bounds and column bounds, each kept in a collection that starts as
 * an empty ArrayList.
 */
package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.ArrayList;
import java.util.Collection;

public class IndexableType {

	private String name;
	private Collection<RowBound> rowBounds;
	private Collection<ColumnBound> columnBounds;

	public IndexableType(String name) {

		this.name = name;
		this.rowBounds = new ArrayList<RowBound>();
		this.columnBounds = new ArrayList<ColumnBound>();
	}

	public Collection<RowBound> getRowBounds() {
		return rowBounds;
	}

	public Collection<ColumnBound> getColumnBounds() {
		return this.columnBounds;
	}

	/**
	 * A null argument empties the current collection and keeps it; otherwise the caller's
	 * collection replaces it by reference. Either way the collection now held is returned.
	 */
	public Collection<RowBound> setRowBounds(Collection<RowBound> rowbounds) {

		if (rowbounds == null) {
			rowBounds.clear();
			return rowBounds;
		}

		this.rowBounds = rowbounds;
		return rowBounds;
	}

	public Collection<ColumnBound> setColumnBounds(Collection<ColumnBound> columnBounds) {

		if (columnBounds == null) {
			this.columnBounds.clear();
			return this.columnBounds;
		}

		this.columnBounds = columnBounds;
		return this.columnBounds;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Null bounds are ignored.
	 */
	public void addRowBound(RowBound rb) {

		if (rb != null) {
			rowBounds.add(rb);
		}
	}

	public void addColumnBound(ColumnBound cb) {

		if (cb != null) {
			this.columnBounds.add(cb);
		}
	}

}

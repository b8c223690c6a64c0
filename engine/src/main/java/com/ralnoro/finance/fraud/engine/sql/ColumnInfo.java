/*
 * Captures one result-set column's JDBC metadata, together with its table name and owning
 * SqlDatabase, for the SQL layer. Column and type names are interned. Equality, hashing and
 * natural order all look only at the column name, ignoring case. As a result, same-named columns
 * from different tables count as equal, and a set or sorted collection keeps only one of them.
 */
package com.ralnoro.finance.fraud.engine.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Comparator;

public class ColumnInfo implements Comparable<ColumnInfo> {

	/**
	 * Puts non-nullable columns first and nullable ones after; within each group, names compare
	 * case-sensitively.
	 */
	public final static Comparator<ColumnInfo> nullableAlphaComparator = new Comparator<ColumnInfo>() {
		@Override
		public int compare (ColumnInfo a, ColumnInfo b) {
			if (a.allowsNull) {
				if (b.allowsNull) return a.columnName.compareTo(b.columnName);
				else return 1;
			}
			return b.allowsNull ? -1 : a.columnName.compareTo(b.columnName);
		}
	};

	public final int columnNumber;
	public final String tableName;
	public final String columnName;
	public final String databaseSpecificTypeName;
	public final int displaySize;
	public final boolean allowsNull;
	public final int sqlType;
	public final int scale;
	public final int precision;
	private final String defaultObjectType;
	public final SqlDatabase database;

	/** Starts out as the JDBC {@code sqlType}. */
	public int databaseSpecificType;

	ColumnInfo (SqlDatabase database, String tableName, ResultSetMetaData md, int col) throws SQLException {
		this.database = database;
		this.tableName = tableName;
		columnNumber = col;
		columnName = md.getColumnName(col).intern();
		databaseSpecificTypeName = md.getColumnTypeName(col).intern();
		displaySize = md.getColumnDisplaySize(col);
		// Only columnNullable (1) counts as nullable; a column whose nullability is unknown is
		// treated as NOT NULL.
		allowsNull = md.isNullable(col) == 1;
		sqlType = md.getColumnType(col);
		scale = md.getScale(col);
		precision = md.getPrecision(col);
		defaultObjectType = md.getColumnClassName(col);
		databaseSpecificType = sqlType;
	}

	@Override
	public String toString() {
		return tableName + "." + columnName + " (" + columnNumber  + ")" +
		(allowsNull ? "" : " NOT_NULL") +
		" db_type=" + databaseSpecificTypeName +
		" sql_type=" + SqlUtils.getTypeName(sqlType) +
		" precision=" + precision +
		" scale=" + scale +
		" " + defaultObjectType;
	}

	@Override
	public final boolean equals (Object o) {
		// Throws ClassCastException for an argument that is not a ColumnInfo.
		return compareTo((ColumnInfo)o) == 0;
	}
	@Override
	public final int hashCode() {
		// Upper-casing matches the case-insensitive compareTo, so names that are equal ignoring
		// case get the same hash.
		return columnName.toUpperCase().hashCode();
	}

	@Override
	public final int compareTo (ColumnInfo o) {
		return String.CASE_INSENSITIVE_ORDER.compare(columnName, o.columnName);
	}
}

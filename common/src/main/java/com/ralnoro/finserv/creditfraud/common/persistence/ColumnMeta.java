package com.ralnoro.finserv.creditfraud.common.persistence;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Name and SQL type (java.sql.Types) of one table column.
 */
public class ColumnMeta {

	private final String _tableName;
	private final String _columnName;
	private final int _sqlType;

	public ColumnMeta(String tableName, String columnName, int sqlType) {
		_tableName = tableName;
		_columnName = columnName;
		_sqlType = sqlType;
	}

	/** Reads column {@code column} (1-based) of the result set metadata. */
	public ColumnMeta(String tableName, ResultSetMetaData rsmd, int column) throws SQLException {
		this(tableName, rsmd.getColumnName(column), rsmd.getColumnType(column));
	}

	public String getTableName() {
		return _tableName;
	}

	public String getColumnName() {
		return _columnName;
	}

	public int getSqlType() {
		return _sqlType;
	}

	@Override
	public String toString() {
		return _tableName + "." + _columnName + "(" + _sqlType + ")";
	}
}

/*
 * Mutable holder of one column's name, numeric type, type name, precision and scale, filled
 * through its setters.
 */
package com.ralnoro.finance.fraud.analysis.sql;

/**
 * Column metadata of a TDR table as JDBC reports it.
 */
public class DbField {

	private String name;
	private int dbType;
	private int precision;
	private int scale;
	private String typeName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	@Override
	public String toString() {
		// dbType is left out. For example, name AMOUNT, type name DECIMAL, precision 12 and scale
		// 2 give "AMOUNT:DECIMAL(12,2)"; an unset field prints as null or 0.
		return name + ":" + typeName + "(" + precision + "," + scale + ")";
	}
}

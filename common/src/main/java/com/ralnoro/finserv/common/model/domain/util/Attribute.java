package com.ralnoro.finserv.common.model.domain.util;

/**
 * Name and data type of one value of a segment or statistic record; the name is the key under
 * which the value is read from a data map.
 */
public class Attribute {

	public enum DataType {
		BYTE_ARRAY, INTEGER, LONG, STRING, TIMESTAMP
	}

	private final String name;
	private final DataType dataType;

	public Attribute(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String name() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return name;
	}
}

/*
 * Describes one column of a lookup list: name, data type, usage, byte size, three SAS format
 * strings, a linked field id and a schema version, carrying Jackson 2 annotations. The is-methods
 * are convenience checks over the two enums and are kept out of JSON.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The order names dataType, usage and byteSize; those names come from the getters, not the fields. The annotations
 * are those of the JSON mapper that stores the columns (LookupListImpl.getTypedColumns) and answers REST.
 */
@JsonPropertyOrder( { "version", "name", "fieldId", "dataType", "usage", "byteSize", "sasInformat", "sasFormat", "sasDisplayFormat" })
public class LookupListColumn {
	
	static public enum LookupListColumnDataType {
		NUMERIC,
		CHARACTER,
		UNKNOWN;
	}
	
	static public enum LookupListColumnUsage {
		KEY,
		DATA,
		FLAG;
	}
	
	// CURRENT_REST_SCHEMA holds 1, while restSchemaVersion starts at 0, and only its setter
	// changes the instance value.
	@JsonProperty("version")
	final static Integer CURRENT_REST_SCHEMA = 1;
	private Integer restSchemaVersion = 0;
	private LookupListColumnDataType datatype;
	private String name;
	private LookupListColumnUsage usage;
	// A primitive, so it defaults to 0 when never set, while fieldId stays null.
	private int byteSize;
	private String sasInformat;
	private String sasFormat;
	private String sasDisplayFormat;
	private Integer fieldId;

	public String getName() {
		return name;
	}
	public void setName( String name ) {
		this.name  = name;
	}
	
	public void setDataType(LookupListColumnDataType type) {
		this.datatype  = type;
	}
	
	public LookupListColumnDataType getDataType() {
		return this.datatype;
	}

	public void setUsage(LookupListColumnUsage usage) {
		this.usage = usage;
	}
	
	public LookupListColumnUsage getUsage() {
		return this.usage;
	}

	// Each check compares against a single constant. A null usage or data type therefore makes all
	// four false, FLAG counts as neither key nor data, and UNKNOWN counts as neither numeric nor
	// string.
	@JsonIgnore
	public boolean isKey() {
		return this.usage == LookupListColumnUsage.KEY;
	}

	@JsonIgnore
	public boolean isData() {
		return this.usage == LookupListColumnUsage.DATA;
	}

	@JsonIgnore
	public boolean isNumeric() {
		return this.datatype == LookupListColumnDataType.NUMERIC;
	}
	
	@JsonIgnore
	public boolean isString() {
		return this.datatype == LookupListColumnDataType.CHARACTER;
	}

	public void setByteSize( int size) {
		this.byteSize  = size;
	}
	
	public int getByteSize() {
		return this.byteSize;
	}

	public void setSasInformat( String format ) {
		this.sasInformat = format;
	}
	
	public String getSasInformat() {
		return this.sasInformat;
	}

	public void setSasFormat( String format ) {
		this.sasFormat = format;
	}
	
	public String getSasFormat() {
		return this.sasFormat;
	}

	public void setSasDisplayFormat( String format ) {
		this.sasDisplayFormat = format;
	}
	
	public String getSasDisplayFormat() {
		return this.sasDisplayFormat;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
	public Integer getRestSchemaVersion() {
		return restSchemaVersion;
	}
	public void setRestSchemaVersion(Integer restSchemaVersion) {
		this.restSchemaVersion = restSchemaVersion;
	}
}

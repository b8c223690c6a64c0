/*
 * Copies a column's data type, name, usage as role, byte size as size, and field id into public
 * fields that the Jackson 1.x mapper writes, with version starting at 1.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/*
 * This is a smaller POJO version of LookupListColumn class for returning rest results.
 */

@JsonPropertyOrder( { "version", "name", "role", "dataType", "size", "fieldId" })
public class LookupListColumnType {
	
	@JsonProperty("version")
	public int restSchemaVersion = 1;

	public LookupListColumn.LookupListColumnDataType dataType;
	public String name;
	public LookupListColumn.LookupListColumnUsage role;
	public int size;
	public Integer fieldId;

	// Copies the values once, so later changes to col do not show here; a null col throws
	// NullPointerException.
	public LookupListColumnType(LookupListColumn col) {
		this.dataType = col.getDataType();
		this.name = col.getName();
		this.role = col.getUsage();
		this.size = col.getByteSize();
		this.fieldId = col.getFieldId();
	}
	
}

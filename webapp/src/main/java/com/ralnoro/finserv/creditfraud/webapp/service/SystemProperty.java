/*
 * Holds one named setting with its value, type, sub-type, labels and update details. The override
 * service builds these with the two-argument constructor from each entry in its override file and
 * stores them in the cached property map, where they replace any entry of the same name.
 */
package com.ralnoro.finserv.creditfraud.webapp.service;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the system property table: a named setting with its value, grouped by type and
 * sub-type.
 */
public class SystemProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String value;
	private String type;
	private String subType;
	private String subTypeLabel;
	private String label;
	private String description;
	/**
	 * Starts as true, so a property built by either constructor is editable unless it is later set
	 * otherwise.
	 */
	private boolean editable = true;
	/**
	 * A primitive, so a new instance starts at version 0 rather than null.
	 */
	private long version;
	private String lastUpdateUser;
	private Date lastUpdateTimestamp;

	/**
	 * Leaves every field at its Java default, except editable, which is true.
	 */
	public SystemProperty() {
	}

	/**
	 * Sets only name and value; the id, type, labels and update fields stay null.
	 */
	public SystemProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getSubType() { return subType; }
	public void setSubType(String subType) { this.subType = subType; }
	public String getSubTypeLabel() { return subTypeLabel; }
	public void setSubTypeLabel(String subTypeLabel) { this.subTypeLabel = subTypeLabel; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public boolean isEditable() { return editable; }
	public void setEditable(boolean editable) { this.editable = editable; }
	public long getVersion() { return version; }
	public void setVersion(long version) { this.version = version; }
	public String getLastUpdateUser() { return lastUpdateUser; }
	public void setLastUpdateUser(String lastUpdateUser) { this.lastUpdateUser = lastUpdateUser; }
	public Date getLastUpdateTimestamp() { return lastUpdateTimestamp; }
	public void setLastUpdateTimestamp(Date lastUpdateTimestamp) { this.lastUpdateTimestamp = lastUpdateTimestamp; }
}

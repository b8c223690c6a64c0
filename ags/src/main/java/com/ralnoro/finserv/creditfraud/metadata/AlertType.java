/*
 * Holds the describing strings of one alert type: name, field name, type, contact type and parent
 * alert type, all set by the constructor and changeable by setters. Equality and hashing rest on
 * four of these and leave parentAlertType out, so two instances that differ only in parent compare
 * equal.
 */
package com.ralnoro.finserv.creditfraud.metadata;

import java.util.Objects;

public class AlertType {
	private String name;
	
	private String fieldName;
	
	private String type;
	
	private String contactType;
	
	private String parentAlertType;
	
	public AlertType(String name, String fieldName, String type, String contactType, String parentAlertType) {
		this.name = name;
		this.type = type;
		this.fieldName = fieldName;
		this.contactType = contactType;
		this.parentAlertType = parentAlertType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getContactType() {
		return contactType;
	}
	public void setContactType(String contactType) {
		this.contactType = contactType;
	}
	public String getParentAlertType() {
		return parentAlertType;
	}
	public void setParentAlertType(String parentAlertType) {
		this.parentAlertType = parentAlertType;
	}
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj instanceof AlertType) {
			AlertType type = (AlertType)obj;
			// Type is compared with Objects.equals, which allows null, but equals is called on the
			// argument's fieldName, name and contactType, so those three must be non-null there.
			return Objects.equals(type.type, this.type) && type.fieldName.equals(this.fieldName) && type.name.equals(this.name) &&
					type.contactType.equals(this.contactType);
		}
		return false;
	}
	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal instances always hash alike.
		return Objects.hash(type, fieldName, name, contactType);
	}
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// The name field is printed under the label Description.
		buf.append("Alert type: " + type + " field name: " + fieldName + " Description: " + name + " contactType: " + contactType);
		return buf.toString();
	}
}

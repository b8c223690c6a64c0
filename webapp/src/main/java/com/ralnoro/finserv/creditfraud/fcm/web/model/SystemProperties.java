/*
 * Carries a list of SystemProperty entries being updated, together with the property type,
 * subtype, subtype label and a subtype-node flag; every member is a plain accessor.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.model;

import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model class for updating system properties.
 */
public class SystemProperties implements Serializable {

	private static final long serialVersionUID = 768678299467756792L;

	/**
	 * Starts as an empty list, so getProperties returns a non-null list until setProperties
	 * replaces it, which may also store null.
	 */
	private List<SystemProperty> properties = new ArrayList<SystemProperty>();

	private String propertyType;
	private String propertySubType;
	private String propertySubTypeLabel;
	/**
	 * Boxed Boolean, so it is null rather than false until it is set.
	 */
	private Boolean isSubTypeNode;

	/**
	 * Leaves the list empty and all other fields null.
	 */
	public SystemProperties() {
	}

	public void setProperties(List<SystemProperty> properties) {
		this.properties = properties;
	}

	public List<SystemProperty> getProperties() {
		return properties;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}

	public String getPropertySubType() {
		return propertySubType;
	}

	public void setPropertySubType(String propertySubType) {
		this.propertySubType = propertySubType;
	}

	public String getPropertySubTypeLabel() {
		return propertySubTypeLabel;
	}

	public void setPropertySubTypeLabel(String propertySubTypeLabel) {
		this.propertySubTypeLabel = propertySubTypeLabel;
	}

	public Boolean getIsSubTypeNode() {
		return isSubTypeNode;
	}

	public void setIsSubTypeNode(Boolean isSubTypeNode) {
		 this.isSubTypeNode = isSubTypeNode;
	}
}

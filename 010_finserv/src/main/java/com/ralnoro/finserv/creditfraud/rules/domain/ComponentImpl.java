/*
 * A mutable component record whose string getters never return null and always strip surrounding
 * whitespace, while its setters store values untouched. What a caller reads back can therefore
 * differ from what was set. The two numeric ids are primitive longs, so an unset id reads as 0.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class ComponentImpl implements Component
{
	/**
	 * Primitive long, so it defaults to 0 and cannot be null; componentFieldId behaves the same
	 * way.
	 */
	long id;
	String componentValue;
	String componentValueName;
	String componentValueDesc;
	String componentType;
	String componentTypeDesc;
	long componentFieldId;
	String componentFieldName;
	String componentFieldType;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getComponentValue() {
		// Normalizes on each read rather than on write. For example, a stored "ABC  " is returned
		// as "ABC", and a stored null is returned as "".
		return trim(componentValue);
	}

	public void setComponentValue(String componentValue) {
		this.componentValue = componentValue;
	}

	public String getComponentType() {
		return trim(componentType);
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public String getComponentValueName() {
		return trim(componentValueName);
	}

	public void setComponentValueName(String componentValueName) {
		this.componentValueName = componentValueName;
	}

	public String getComponentValueDesc() {
		return trim(componentValueDesc);
	}

	public void setComponentValueDesc(String componentValueDesc) {
		this.componentValueDesc = componentValueDesc;
	}

	public String getComponentTypeDesc() {
		return trim(componentTypeDesc);
	}

	public void setComponentTypeDesc(String componentTypeDesc) {
		this.componentTypeDesc = componentTypeDesc;
	}

	public String getComponentFieldName() {
		return trim(componentFieldName);
	}

	public void setComponentFieldName(String componentFieldName) {
		this.componentFieldName = componentFieldName;
	}

	public long getComponentFieldId() {
		return componentFieldId;
	}

	public void setComponentFieldId(long componentFieldId) {
		this.componentFieldId = componentFieldId;
	}

	public String getComponentFieldType() {
		return trim(componentFieldType);
	}

	public void setComponentFieldType(String componentFieldType) {
		this.componentFieldType = componentFieldType;
	}
	
	/**
	 * Shared by every string getter. It maps null to the empty string so callers can compare or
	 * concatenate without null checks.
	 */
	private String trim(String str)
	{
		if (str == null)
			return "";
		else return str.trim();
	}
	
	@Override
	public String toString() 
	{
        // Goes through the getters rather than the fields, so string values appear trimmed and
        // unset ones appear empty instead of "null". componentTypeDesc is not included.
        StringBuffer sb = new StringBuffer();
        sb.append("id=" + id);
        sb.append(",componentValue=" + getComponentValue());
        sb.append(",componentType=" + getComponentType());
        sb.append(",componentValueName=" + getComponentValueName());
        sb.append(",componentValueDesc=" + getComponentValueDesc());
        sb.append(",componentFieldId=" + getComponentFieldId());
        sb.append(",componentFieldName=" + getComponentFieldName());
        sb.append(",componentFieldType=" + getComponentFieldType());
		return sb.toString();
	}
	
}

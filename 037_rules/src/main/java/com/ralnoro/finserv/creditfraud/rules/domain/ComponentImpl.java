/*
 * Stores a component's value, type, descriptions and field details exactly as set, and normalises
 * them when they are read. Each string getter passes its field through trim, so callers get ""
 * instead of null and never see leading or trailing whitespace. The ids are primitive longs that
 * default to 0. toString is built from the getters, so it shows the trimmed forms.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class ComponentImpl implements Component 	
	{
	long id;
	String componentValue;
	String componentValueName;
	String componentValueDesc;
	String componentType;
	String componentTypeDesc;
	long componentFieldId;
	String componentFieldName;
	String componentFieldType;
	
	public long getId()
		{
		return this.id;
		}
		
	public void setId(long id)
		{
		this.id = id;
		}

	public String getComponentValue()
		{
		// The raw value stays untrimmed in the field and only the returned string is normalised;
		// for example, "  ABC " is stored as given and returned as "ABC".
		return trim(this.componentValue);
		}
		
	public void setComponentValue(String value)
		{
		this.componentValue = value;
		}
		
	public String getComponentType()
		{
		return trim(this.componentType);
		}
		
	public void setComponentType(String value)
		{
		this.componentType = value;
		}

	public String getComponentValueName()
		{
		return trim(this.componentValueName);
		}
		
	public void setComponentValueName(String value)
		{
		this.componentValueName = value;
		}
		
	public String getComponentValueDesc()
		{
		return trim(this.componentValueDesc);
		}
		
	public void setComponentValueDesc(String value)
		{
		this.componentValueDesc = value;
		}
		
	public String getComponentTypeDesc()
		{
		return trim(this.componentTypeDesc);
		}
		
	public void setComponentTypeDesc(String value)
		{
		this.componentTypeDesc = value;
		}
		
	public String getComponentFieldName()
		{
		return trim(this.componentFieldName);
		}
		
	public void setComponentFieldName(String value)
		{
		this.componentFieldName = value;
		}

	public long getComponentFieldId()
		{
		return this.componentFieldId;
		}
		
	public void setComponentFieldId(long value)
		{
		this.componentFieldId = value;
		}
		
	public String getComponentFieldType()
		{
		return trim(this.componentFieldType);
		}
		
	public void setComponentFieldType(String value)
		{
		this.componentFieldType = value;
		}
		
	private String trim(String str)
		{
		// Maps null to the empty string, so these getters never return null. Whitespace-only input
		// such as "   " also comes back as "".
		return str==null ? "" : str.trim();
		}
	
	public String toString()
		{
		StringBuffer sb = new StringBuffer();
		sb.append("id="+this.id);
		sb.append(",componentValue="+getComponentValue());
		sb.append(",componentType="+getComponentType());
		sb.append(",componentValueName="+getComponentValueName());
		sb.append(",componentValueDesc="+getComponentValueDesc());
		sb.append(",componentFieldId="+getComponentFieldId());
		sb.append(",componentFieldName="+getComponentFieldName());
		sb.append(",componentFieldType="+getComponentFieldType());
		return sb.toString();
		}

	}

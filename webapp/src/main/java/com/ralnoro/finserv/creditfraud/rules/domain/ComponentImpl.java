package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.mapper.builder.ComponentTypeBuilder;

import java.io.Serializable;

/**
 * Equality and hash use only the id. Two components with the same id are equal even if every other
 * value differs, and all components whose id was never set share id 0.
 */
public class ComponentImpl implements Component, Serializable
{	private static final long serialVersionUID = 4746216288360164630L;

	/**
	 * Static fields are never serialized, so transient changes nothing here. The one builder
	 * instance is shared by every component.
	 */
	public final static transient  ComponentTypeBuilder newBuilder = ComponentTypeBuilder.aComponentType() ;

    long id ;
    String componentValue;
    String componentValueName;
    String componentValueDesc;
    String componentType;
    String componentTypeDesc;
    long componentFieldId;
    String componentFieldName;
    String componentFieldType;

   /**
     * returns the component id
     */
    @Override
    public long getId()
	{
		return id;
	}

    /**
     * sets the component Id
     *
     * @param id
     */

    @Override
    public void setId(long id)
	{
		this.id = id;
	}

    /**
     * returns component value string
     */

    @Override
    public String getComponentValue()
	{
		// Getters return the trimmed value and never null. Setters store the raw string, so a
		// field can hold spaces that no getter shows.
		return trim(componentValue);
	}

    /**
     * sets component value
     *
     * @param componentValue
     */

    @Override
    public void setComponentValue(String componentValue)
	{
		this.componentValue = componentValue;
	}

    /**
     * returns component type code
     */

    @Override
    public String getComponentType()
	{
		return trim(componentType);
	}

    /**
     * sets the component type code
     *
     * @param componentType
     */

    @Override
    public void setComponentType(String componentType)
	{
		this.componentType = componentType;
	}

    /**
     * returns component value name
     */

    @Override
    public String getComponentValueName()
	{
		return trim(componentValueName);
	}

    /**
     * sets the component value name
     *
     * @param componentValueName
     */

    @Override
    public void setComponentValueName(String componentValueName)
	{
		this.componentValueName = componentValueName;
	}

    /**
     * returns component value description
     */

    @Override
    public String getComponentValueDesc()
	{
		return trim(componentValueDesc);
	}

    /**
     * sets the component value description
     *
     * @param componentValueDesc
     */

    @Override
    public void setComponentValueDesc(String componentValueDesc)
	{
		this.componentValueDesc = componentValueDesc;
	}

    /**
     * returns short description for component type
     */

    @Override
    public String getComponentTypeDesc()
	{
		return trim(componentTypeDesc);
	}

    /**
     * sets component type description
     *
     * @param componentTypeDesc
     */

    @Override
    public void setComponentTypeDesc(String componentTypeDesc)
	{
		this.componentTypeDesc = componentTypeDesc;
	}


   /**
     * returns component field name
     */

    @Override
    public String getComponentFieldName()
	{
		return trim(componentFieldName);
	}

    /**
     * sets component field name
     *
     * @param componentFieldName
     */

    @Override
    public void setComponentFieldName(String componentFieldName)
	{
		this.componentFieldName = componentFieldName;
	}

    /**
     * returns component field id
     */
    @Override
    public long getComponentFieldId()
	{
		return componentFieldId;
	}

    /**
     * sets component field Id
     *
     * @param componentFieldId
     */
    @Override
    public void setComponentFieldId(long componentFieldId)
	{
		this.componentFieldId = componentFieldId;
	}

    /**
     * returns the component field type
     */
    @Override
    public String getComponentFieldType()
	{
		return trim(componentFieldType);
	}

    /**
     * sets the component field type
     *
     * @param componentFieldType
     */
    @Override
    public void setComponentFieldType(String componentFieldType)
	{
		this.componentFieldType = componentFieldType;
	}

     /**
     * trims leading and trailing whitespace; null becomes an empty string
     *
     * @param str
     */

    private String trim(String str)
    {
    	// Null becomes "", so callers need no null checks. Null and blank input therefore read the
    	// same afterwards.
    	if (str == null)
    	{
    		return "";
    	}
    	
    	return str.trim();
    }


    /**
     * equals for Component
     */
    @Override
    public boolean equals(Object ob) {
    	// Matches only ComponentImpl and its subclasses, so any other Component implementation is
    	// never equal, even with the same id.
    	if(ob instanceof ComponentImpl) {
    		return (this.id == ((Component)ob).getId());
    	} else {
    		return false;
    	}
    }
    
    
    /**
     * return hashcode for component
     */
    @Override
    public int hashCode() {
    	// Hashes the id alone, consistent with equals.
    	return Long.valueOf(this.id).hashCode();
    }

    
    /**
     * returns the string parameters for this component
     */
    @Override
    public String toString()
    {
    	// Goes through the getters, so the output shows trimmed values and "" rather than "null".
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

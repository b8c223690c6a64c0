package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * Plain holder of one component's data. The string getters never return null: an unset field reads
 * as "" and any other value is trimmed, so " ABC " is read back as "ABC". The fields are
 * package-private, so code in this package can still reach the raw, untrimmed values.
 */
public class ComponentImpl
  implements Component
{
  long id;
  String componentValue;
  String componentValueName;
  String componentValueDesc;
  String componentType;
  String componentTypeDesc;
  /**
   * Primitive long, so a component with no field set reports 0 rather than null.
   */
  long componentFieldId;
  String componentFieldName;
  String componentFieldType;

  /**
   * Returns the component ID.
   */
  public long getId()
  {
    return (this.id);
  }

  /**
   * Sets the component ID.
   */
  public void setId(long id)
  {
    this.id = id;
  }

//------------------------------------------------------------------------------

  /**
   * Returns the value.
   * (empty string is returned if the component has no specified value)
   */
  public String getComponentValue()
  {
    return (trim(this.componentValue));
  }

  /**
   * Sets the value.
   */
  public void setComponentValue(String componentValue)
  {
    this.componentValue=componentValue;
  }
//------------------------------------------------------------------------------

  /**
   * Returns the component type -- the "name" or "kind" of this component.
   * (empty string is returned if the component has no specified type)
   */
  public String getComponentType()
  {
    return (trim(this.componentType));
  }

  /**
   * Sets the component type -- the "name" or "kind" of this component.
   */
  public void setComponentType(String componentType)
  {
    this.componentType=componentType;
  }
//------------------------------------------------------------------------------

  /**
   * Returns the name of the component value 
   * (empty string is returned if the component has no specified name)
   */
  public String getComponentValueName()
  {
    return (trim(this.componentValueName));
  }

  /**
   * Sets the name of the component value 
   */
  public void setComponentValueName(String componentValueName)
  {
    this.componentValueName=componentValueName;
  }
//------------------------------------------------------------------------------

  /**
   * Returns the component value description 
   * (empty string is returned if the component has no specified description)
   */
  public String getComponentValueDesc()
  {
    return (trim(this.componentValueDesc));
  }

  /**
   * Sets the component value description 
   */
  public void setComponentValueDesc(String componentValueDesc)
  {
    this.componentValueDesc=componentValueDesc;
  }
//------------------------------------------------------------------------------

  /**
   * Returns the component type description 
   * (empty string is returned if the component has no specified description)
   */
  public String getComponentTypeDesc()
  {
    return (trim(this.componentTypeDesc));
  }

  /**
   * Sets the component type description 
   */
  public void setComponentTypeDesc(String componentTypeDesc)
  {
    this.componentTypeDesc=componentTypeDesc;
  }
//------------------------------------------------------------------------------

  /**
   * Returns the "name" of the field on which the component depends
   * (empty string is returned if the component has no specified field)
   */
  public String getComponentFieldName()
  {
    return (trim(this.componentFieldName));
  }

  /**
   * Sets the "name" of the field on which the component depends
   */
  public void setComponentFieldName(String componentFieldName)
  {
    this.componentFieldName=componentFieldName;
  }
//------------------------------------------------------------------------------

  /**
   * Returns the ID of the field on which the component depends
   */
  public long getComponentFieldId()
  {
    return (this.componentFieldId);
  }

  public void setComponentFieldId(long componentFieldId)
  {
    this.componentFieldId=componentFieldId;
  }
//------------------------------------------------------------------------------

  /**
   * Returns the "type" of the field on which the component depends
   * (empty string is returned if the component has no specified field)
   */
  public String getComponentFieldType()
  {
    return (trim(this.componentFieldType));
  }

  /**
   * Sets the "type" of the field on which the component depends
   */
  public void setComponentFieldType(String componentFieldType)
  {
    this.componentFieldType=componentFieldType;
  }
//------------------------------------------------------------------------------

  private String trim(String str) {
	  // Turns null into "" so every string getter and toString can use the result without a null
	  // check. String.trim removes leading and trailing characters up to and including the space
	  // character.
	  if (str == null) {
		  return("");
	  } else {
		  return(str.trim());
	  }
  }
  
//------------------------------------------------------------------------------
      
  /**
   * Returns true if the parameter is a ComponentImpl object
   * and the two have the same ID.
   */
  public boolean equals(Object ob)
  {
    // Only the id is compared, so two components with the same id but different values are equal.
    // A Component that is not a ComponentImpl is never equal, even with the same id. An id left
    // unset is 0, so two unsaved components compare equal.
    if(ob instanceof ComponentImpl)
    {
      return(this.id==((Component)ob).getId());
    }

    return(false);
  }

//------------------------------------------------------------------------------

  /**
   * Returns the hash code.
   */
  public int hashCode()
  {
    // Built from the id alone, matching equals, so equal components always share a hash code.
    return(Long.valueOf(this.id).hashCode());
  }

//------------------------------------------------------------------------------
   
  /**
   * Standard "toString()" implementation.
   * 
   */
  public String toString()
  {
    // Uses the getters rather than the fields, so trimmed values and "" appear instead of the raw
    // strings or null.
    StringBuffer sb=new StringBuffer();

    sb.append("id="+this.id);
    sb.append    (",componentValue="+getComponentValue());
    sb.append(         ",componentType="+getComponentType());
    sb.append(   ",componentValueName="+getComponentValueName());
    sb.append(   ",componentValueDesc="+getComponentValueDesc());
    sb.append(    ",componentFieldId="+getComponentFieldId());
    sb.append(    ",componentFieldName="+getComponentFieldName());
    sb.append(    ",componentFieldType="+getComponentFieldType());

    return(sb.toString());
  }
}

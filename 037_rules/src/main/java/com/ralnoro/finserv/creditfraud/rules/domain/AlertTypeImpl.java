/*
 * Holds an alert type's attributes in string fields. Each setter stores its argument unchanged and
 * each getter returns the field as stored, so nulls pass straight through. The one derived value
 * is isHighlightable, which is computed from highlightableInd on every call rather than stored.
 * toString prints that boolean in place of the raw indicator string.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class AlertTypeImpl implements AlertType 	
	{
	/**
	 * These fields have package access, so classes in this package can read or write them directly
	 * without going through the setters.
	 */
	String code;
	String shortName;
	String longName;
	String desc;
	String messageKey;
	String parentValue;
	String parentType;
	String contactValue;
	String contactType;
	String requiredSegmentAcronym;
	String highlightableInd;
	
	public String getCode()
		{
		return this.code;
		}
		
	public void setCode(String code)
		{
		this.code = code;
		}

	public String getShortName()
		{
		return this.shortName;
		}
		
	public void setShortName(String shortName)
		{
		this.shortName = shortName;
		}
		
	public String getLongName()
		{
		return this.longName;
		}
		
	public void setLongName(String longName)
		{
		this.longName = longName;
		}
		
	public String getDesc()
		{
		return this.desc;
		}

	public void setDesc(String desc)
		{
		this.desc = desc;
		}

	public String getMessageKey()
		{
		return this.messageKey;
		}
		
	public void setMessageKey(String messageKey)
		{
		this.messageKey = messageKey;
		}

	public String getRequiredSegmentAcronym()
		{
		return requiredSegmentAcronym;
		}
		
	public void setRequiredSegmentAcronym(String seg)
		{
		this.requiredSegmentAcronym = seg;
		}

	public String getHighlightableInd()
    	{
    	return highlightableInd;
    	}

    public void setHighlightableInd(String highlightableInd)
    	{
    	this.highlightableInd = highlightableInd;
    	}

	public boolean isHighlightable()
    	{
    	// Only the exact string "1" counts as highlightable, so null, "0", " 1" and "Y" all give
    	// false. Putting the constant first means an unset indicator does not throw a
    	// NullPointerException.
    	return "1".equals(highlightableInd);
    	}
    	
	public String getContactType()
		{
		return contactType;
		}

	public String getContactValue()
		{
		return contactValue;
		}

	public String getParentType()
		{
		return parentType;
		}

	public String getParentValue()
		{
		return parentValue;
		}

	public void setContactType(String contactType)
		{
		this.contactType = contactType;
		}
		
	public void setContactValue(String contactValue)
		{
		this.contactValue = contactValue;
		}
		
	public void setParentType(String parentType)
		{
		this.parentType = parentType;
		}
		
	public void setParentValue(String parentValue)
		{
		this.parentValue = parentValue;
		}
		
	// For output/debug purposes.
	public String toString()
		{
		// Null fields print as the text null, and highlightable shows the derived boolean, so an
		// indicator of "Y" prints as false.
		StringBuffer sb = new StringBuffer();
		sb.append("code="+this.code);
		sb.append(",shortName="+this.shortName);
		sb.append(",longName="+this.longName);
		sb.append(",desc="+this.desc);
		sb.append(",messageKey="+this.messageKey);
		sb.append(",parentValue="+this.parentValue);
		sb.append(",parentType="+this.parentType);
		sb.append(",contactValue="+this.contactValue);
		sb.append(",contactType="+this.contactType);
		sb.append(",requiredSegmentAcronym="+this.requiredSegmentAcronym);
		sb.append(",highlightable="+isHighlightable());
		return sb.toString();
		}
	}

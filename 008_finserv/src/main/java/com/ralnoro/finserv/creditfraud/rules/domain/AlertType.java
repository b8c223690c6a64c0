/*
 * Declares a property contract for alert type records: a code, short and long names, a
 * description, a message key, parent and contact type/value pairs, a required segment acronym and
 * a highlightable indicator, all as strings with paired getters and setters.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public interface AlertType {
	
	public String getCode();

	public void setCode(String code);

	public String getShortName();

	public void setShortName(String value);
	
	public String getLongName();

	public void setLongName(String value);
	
	public String getDesc();
	
	public void setDesc(String value);
	
	public String getMessageKey();
	
	public void setMessageKey(String messageKey);
	
	public String getParentValue();

	public void setParentValue(String parentValue);

	public String getParentType();

	public void setParentType(String parentType);

	public String getContactValue();

	public void setContactValue(String value);

	public String getContactType();

	public void setContactType(String value);
	
	
	public String getRequiredSegmentAcronym();
	public void setRequiredSegmentAcronym(String acronym);

    public String getHighlightableInd();
    public void setHighlightableInd(String ind);
    /**
     * Boolean form offered beside the string indicator, with no setter of its own; implementations
     * decide how the string maps to it.
     */
    public boolean isHighlightable();	
    
    

}

/*
 * A mutable, serializable bean that holds an alert type's codes, names, parent and contact
 * references, required segment acronym and highlight indicator. Every setter stores its argument
 * as given, with no checks. The only derived value is isHighlightable, which reads the raw
 * indicator string, and toString uses that derived flag.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class AlertTypeImpl  implements AlertType 
{
    String code;
    String shortName;
    String longName;
    String desc;
    String messageKey;
    String parentValue;
    String parentType;
    String contactValue;
    String contactType;
    /**
     * Kept exactly as set; null and empty strings are not normalized here, so callers must treat
     * both as "no segment requirement".
     */
    String requiredSegmentAcronym;
    /**
     * Raw indicator text; only the exact string "1" counts as highlightable.
     */
    String highlightableInd;
    

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String key) {
		this.messageKey = key;
	}

	public String getRequiredSegmentAcronym() {
		return requiredSegmentAcronym;
	}

	public void setRequiredSegmentAcronym(String requiredSegmentAcronym) {
		this.requiredSegmentAcronym = requiredSegmentAcronym;
	}

	public String getHighlightableInd() {
		return highlightableInd;
	}

	public void setHighlightableInd(String highlightableInd) {
		this.highlightableInd = highlightableInd;
	}

	public boolean isHighlightable() 
	{
		// Putting the literal first means a null indicator gives false instead of throwing. The
		// match is exact and does no trimming: "1" gives true, while null, "0", "Y" and "1 " (with
		// a trailing space) all give false.
		return "1".equals(highlightableInd);
	}

	public String getContactType() {
		return contactType;
	}

	public String getContactValue() {
		return contactValue;
	}

	public String getParentType() {
		return parentType;
	}

	public String getParentValue() {
		return parentValue;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	public void setContactValue(String contactValue) {
		this.contactValue = contactValue;
	}

	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	public void setParentValue(String parentValue) {
		this.parentValue = parentValue;
	}
	

	@Override
	public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append("code=" + code);
        sb.append(",shortName=" + shortName);
        sb.append(",longName=" + longName);
        sb.append(",desc=" + desc);
        sb.append(",messageKey=" + messageKey)  ;
        sb.append(",parentValue=" + parentValue);
        sb.append(",parentType=" + parentType);
        sb.append(",contactValue=" + contactValue);
        sb.append(",contactType=" + contactType)  ;
        sb.append(",requiredSegmentAcronym=" + requiredSegmentAcronym);
        // Prints the derived boolean, not the raw indicator, so a null indicator and "0" both
        // appear as highlightable=false.
        sb.append(",highlightable=" + isHighlightable());
		return sb.toString();
	}
}

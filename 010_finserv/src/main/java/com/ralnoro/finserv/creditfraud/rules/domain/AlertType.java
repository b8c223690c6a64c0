package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

/**
 * Describes one kind of alert. Every property is a plain mutable String; the only derived value is
 * the highlightable flag.
 */
public interface AlertType extends Serializable
{
    public abstract String getCode();
    public abstract void setCode(String s);
    public abstract String getShortName();
    public abstract void setShortName(String s);
    public abstract String getLongName();
    public abstract void setLongName(String s);
    public abstract String getDesc();
    public abstract void setDesc(String s);
    public abstract String getMessageKey();
    public abstract void setMessageKey(String s);
    public abstract String getParentValue();
    public abstract void setParentValue(String s);
    public abstract String getParentType();
    public abstract void setParentType(String s);
    public abstract String getContactValue();
    public abstract void setContactValue(String s);
    public abstract String getContactType();
    public abstract void setContactType(String s);

    /**
     * If present, determines requirements for the fraud rule segment of the event
     * that generated the alert.
     * 
     * For example, if = "C", requires that the segment to be "Customer". The segment
     * must exist with cardinality one. 
     * 
     * If null or zero-length, no requirement.
     */
	public abstract String getRequiredSegmentAcronym();
	public abstract void setRequiredSegmentAcronym(String requiredSegmentAcronym);

    /**
     * If present, set true(1) or false (else)
     * 
     * True indicates that this alert type supports "highlighting."
     */
    public abstract void setHighlightableInd(String highlightableInd);
    public abstract String getHighlightableInd();
    /**
     * Derived from the indicator rather than stored on its own. Only the indicator can be set, so
     * change this flag through setHighlightableInd.
     */
    public abstract boolean isHighlightable();
}

/*
 * Declares the alert type contract that AlertTypeImpl implements: code, names, description,
 * message key, parent and contact type/value pairs, required segment acronym and highlight
 * indicator, each with a getter and setter, plus a masking type getter. Extending Serializable
 * lets implementations be written with Java serialization.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public interface AlertType extends Serializable {

	public String getCode();

	public void setCode( String code );

	public String getShortName();

	public void setShortName( String newValue );

	public String getLongName();

	public void setLongName( String newValue );

	public String getDesc();

	public void setDesc( String newValue );

	public String getMessageKey();

	public void setMessageKey( String newValue );

	public String getParentValue();

	public void setParentValue( String newValue );

	public String getParentType();

	public void setParentType( String newValue );

	public String getContactValue();

	public void setContactValue( String newValue );

	public String getContactType();

	public void setContactType( String newValue );

	public String getRequiredSegmentAcronym() ;

	public void setRequiredSegmentAcronym( String newValue ) ;

	public void setHighlightableInd( String newValue );

	/**
	 * The indicator goes in as a String through setHighlightableInd, and this method reads it back
	 * as a boolean.
	 */
	public boolean isHighlightable() ;

	public String getHighlightableInd() ;

	/** @return the data masking type of the alert type's account fields, blank for none */
	public String getMaskingType();
}

/*
 * Holds one alert type as a mutable bean: an id code, names, description, a message key, a
 * required segment acronym, parent and contact type/value pairs, and a highlight indicator, all
 * written to JSON through Jackson 1.x annotations. Field annotations set the JSON names. The
 * class-level filter means the mapper must be given a filter registered as includeFields when
 * writing, and that filter decides which properties appear. The short name and the raw highlight
 * indicator are marked ignored, so they stay out of JSON output.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

@JsonAutoDetect
@JsonFilter( "includeFields" )
@JsonPropertyOrder({ "version", "id", "name", "description", "alertableEntityField", "alertableEntitySegment", "parentAlertTypeId", "parentAlertValue", "contactAlertTypeId", "contactValue" })
public class AlertTypeImpl  implements AlertType {

	// Private with no accessor; the annotation alone makes the mapper see it and write it as
	// version.
	@JsonProperty("version")
	private int restSchemaVersion = 1;

	// The fields have package access, so classes in this package can read or set them directly
	// without going through the setters.
	@JsonProperty("id")
	String code;

	@JsonIgnore
	String shortName;

	@JsonProperty("name")
	String longName;

	@JsonProperty("description")
	String desc;

	@JsonProperty("AlertableEntityField")
	String  messageKey;
	
	@JsonProperty("AlertableEntitySegmentAcronym")
	String  requiredSegmentAcronym;

	@JsonProperty("parentAlertableEntityField")
	String  parentValue;

	@JsonProperty("parentAlertTypeId")
	String  parentType;

	@JsonProperty("contactAlertableEntityField")
	String  contactValue;

	@JsonProperty("contactAlertTypeId")
	String  contactType;

	@JsonIgnore
	String  highlightableInd;

	@JsonIgnore
	public String getCode() {
		return code;
	}

	public void setCode( String code ) {
		this.code = code;
	}

	@JsonIgnore
	public String getShortName() {
		return shortName;
	}

	public void setShortName( String newValue ) {
		shortName = newValue;
	}

	@JsonIgnore
	public String getLongName() {
		return longName;
	}

	public void setLongName( String newValue ) {
		longName = newValue;
	}

	@JsonIgnore
	public String getDesc() {
		return desc;
	}

	public void setDesc( String newValue ) {
		desc = newValue;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey( String newValue ) {
		messageKey = newValue;
	}

	public String getRequiredSegmentAcronym() {
		return requiredSegmentAcronym;
	}

	public void setRequiredSegmentAcronym( String newValue ) {
		requiredSegmentAcronym  = newValue;
	}

	public void setHighlightableInd( String newValue ) {
		highlightableInd  = newValue;
	}

	@JsonIgnore
	public String getHighlightableInd()  {
		return highlightableInd;
	}

	// True only when the indicator is exactly "1": null, "Y" or " 1" all give false, because
	// equals is called on the literal and the value is never trimmed.
	@JsonIgnore
	public boolean isHighlightable()  {
		return "1".equals( highlightableInd );
	}

	@Override
	public String getContactType() {
		return contactType;
	}

	@Override
	public String getContactValue() {
		return contactValue;
	}

	@Override
	public String getParentType() {
		return parentType;
	}

	@Override
	public String getParentValue() {
		return parentValue;
	}

	@Override
	public void setContactType( String newValue ) {
		contactType = newValue;
	}

	@Override
	public void setContactValue( String newValue ) {
		contactValue = newValue;
	}

	@Override
	public void setParentType( String newValue ) {
		parentType = newValue;
	}
	@Override
	public void setParentValue( String newValue ) {
		parentValue = newValue;
	}


	// Builds a one-line dump in a fixed order. Null fields print as null, and the highlight entry
	// shows the boolean from isHighlightable, not the raw indicator.
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("code=" + code);
		sb.append(",shortName=" + shortName);
		sb.append(",longName=" + longName);
		sb.append(",desc=" + desc);
		sb.append(",messageKey=" + messageKey);
		sb.append(",parentValue=" + parentValue);
		sb.append(",parentType=" + parentType);
		sb.append(",contactValue=" + contactValue);
		sb.append(",contactType=" + contactType);
		sb.append(",requiredSegmentAcronym=" + requiredSegmentAcronym);
		sb.append(",highlightable=" + isHighlightable());
		return sb.toString();
	}
}

package com.ralnoro.finserv.creditfraud.rules.domain;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

/**
 * Serialization goes through the "enableFields" filter, so the ObjectMapper writing this class
 * must be given a filter provider that defines that id. Several JSON names differ from the field
 * names, so renaming a field does not change the JSON.
 */
@JsonAutoDetect
@JsonFilter("enableFields")
@JsonPropertyOrder({"version", "id", "name", "description", "alertableEntityField", "alertableEntitySegment",
    "parentAlertTypeId", "parentAlertValue", "contactAlertTypeId", "contactValue"})
public class AlertTypeImpl implements AlertType
{
	// Has no setter, so this value is always 1 and is written as "version".
	@JsonProperty("version")
	private int restSchemaVersion = 1;

	// Named "id" in JSON; the getter itself is excluded from JSON.
	@JsonProperty("id")
    String code;

	// Marked ignored on both the field and the getter, so the short name never appears in JSON.
	@JsonIgnore
    String shortName;

	@JsonProperty("name")
	String longName;

	@JsonProperty("description")
	String desc;

	// JSON name is "AlertableEntityField", with a capital A, and the message key getter is not
	// ignored. Changing either name affects the JSON produced.
	@JsonProperty("AlertableEntityField")
    String messageKey;

	// Written under "AlertableEntitySegmentAcronym"; clients depend on this exact name, not on the
	// field name.
	@JsonProperty("AlertableEntitySegmentAcronym")
    String requiredSegmentAcronym;

	@JsonProperty("parentAlertableEntityField")
    String parentValue;

	@JsonProperty("parentAlertTypeId")
    String parentType;

	@JsonProperty("contactAlertableEntityField")
    String contactValue;

	@JsonProperty("contactAlertTypeId")
    String contactType;

	// Raw indicator, ignored in JSON like the short name; isHighlightable reads it.
	@JsonIgnore
    String highlightableInd;


	/**
	 * returns the alert type code
	 */
	@Override
	@JsonIgnore
	public String getCode()
	{
		return this.code;
	}

	/**
	 * sets the alert type code
	 */
	@Override
	public void setCode(String code)
	{
		this.code = code;
	}

	@Override
	@JsonIgnore
	public String getShortName()
	{
		return this.shortName;
	}
    /**
     *
     * @param shortName The alert type short name
     */
	@Override
	public void setShortName(String shortName)
	{
		this.shortName = shortName;
	}

	/**
	 * returns the alert type long name
	 */
	@Override
	@JsonIgnore
	public String getLongName()
	{
		return this.longName;
	}

    /**
     *
     * @param longName The alert type long name
     */
	@Override
	public void setLongName(String longName)
	{
		this.longName = longName;
	}


	/**
	 * returns the alert type description
	 */
	@Override
	@JsonIgnore
	public String getDesc()
	{
		return this.desc;
	}

    /**
	 * returns the message key for this alert
	 */
	@Override
	public String getMessageKey()
	{
		return this.messageKey;
	}

    /**
     *
     * @param messageKey The message key for this alert
     */
	@Override
	public void setMessageKey(String messageKey)
	{
		this.messageKey = messageKey;
	}


    /**
     *
     * @param desc The alert type description
     */
	@Override
	public void setDesc(String desc)
	{
		this.desc = desc;
	}

   /**
	 * returns the acronym of the segment required by this alert
	 */
	@Override
	public String getRequiredSegmentAcronym()
	{
		return this.requiredSegmentAcronym;
	}

    /**
     * sets the acronym of the segment required by this alert
     *
     * @param requiredSegmentAcronym
     */
	@Override
	public void setRequiredSegmentAcronym(String requiredSegmentAcronym)
	{
		this.requiredSegmentAcronym = requiredSegmentAcronym;
	}



	/**
	 * returns the highlightable indicator for this alert
	 */
	@Override
	@JsonIgnore
	public String getHighlightableInd()
	{
		return this.highlightableInd;
	}

	/**
	 * sets the highlightable indicator for this alert
	 *
	 * @param highlightable
	 */
	@Override
	public void setHighlightableInd(String highlightable)
	{
		this.highlightableInd = highlightable;
	}



	/**
	 * checks to see if the alert is highlightable
	 */
	@Override
	@JsonIgnore
	public boolean isHighlightable()
	{
		// Only the exact string "1" counts. Null, "Y" and " 1" all give false.
		return "1".equals(highlightableInd);
	}


    @Override
    public String getContactType()
	{
		return contactType;
	}


    /**
     * returns the value that is input to an alert to associate it with a contact
     */
	@Override
	public String getContactValue()
	{
		return contactValue;
	}

	@Override
	public String getParentType()
	{
		return parentType;
	}

    /**
     * returns the value that is input to an alert for it to inherit the properties of a parent alert
     */
	@Override
	public String getParentValue()
	{
		return parentValue;
	}

    /**
     *
     * @param contactType The alert type code for the alert contact
     */
	@Override
	public void setContactType(String contactType)
	{
		this.contactType = contactType;
	}

    /**
     *
     * @param contactValue The value that is input to an alert to associate it with a contact
     */
	@Override
	public void setContactValue(String contactValue)
	{
		this.contactValue = contactValue;
	}

    /**
     *
     * @param parentType The alert type code for the parent alert that this alert inherits properties from
     */
    @Override
    public void setParentType(String parentType)
	{
		this.parentType =  parentType;
	}

	/**
	 *
	 * @param parentValue The value for the alert that it will inherit properties from
	 */
	@Override
	public void setParentValue(String parentValue)
	{
		this.parentValue = parentValue;
	}


	@Override
    public String toString()
	{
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
		// Prints the derived boolean, not the raw indicator, so a stored "Y" shows as false.
		sb.append(",highlightable=" + isHighlightable());

		return sb.toString();
	}

	private String maskingType;

	public String getMaskingType() {
		return maskingType;
	}

	public void setMaskingType(String maskingType) {
		this.maskingType = maskingType;
	}
}

package com.ralnoro.finserv.common.model.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;

/**
 * Represents the fields used for the model dictionary
 *
 * AUS_GEN_PRODUCT_DEPOSIT represents a field.
 *
 * Field dictionary types are mutual exclusive sets. Where field "kinds" go in a mutually exclusive "type" is unique ex.amount-data types,
 * calculated fields, reference fields, sas variables, client variables
 *
 * This matches the field XML.
 */
@JsonAutoDetect
@JsonPropertyOrder({"version", "id", "name", "description", "displayName", "altName", "ruleAccessible", "category", "variableType", "dbType", "startPosition",
		"length", "sasInFormat", "sasFormat", "max", "min", "count", "access"
})
public class FieldType extends MessageType implements Externalizable, Cloneable {

	// These are the only values setAccess assigns.
	private static final String READ_ONLY = "read-only";
	private static final String READ_WRITE = "read-write";

	private static final long serialVersionUID = 4369001417713347537L;

	// Written to JSON as "version". The copy constructor does not copy it, so copies start at 1.
	@JsonProperty("version")
	private int restSchemaVersion = 1;

	private Short length;
	private Integer startPosition;
	private String sasInFormat;
	private String sasFormat;
	private char ruleAccessible;

	private Long beginBuildId;
	private Long endBuildId;

	private String dbType;
	private String variableType;
	private String altName;

	private int counts;
	private Number max;
	private Number min;

	private String category;

	private String fieldSegAcronym;
	private String access;
	private String segmentInstance;
	private String maskingType;
	private String dataPopValue;
	private String initialValue;

	// field use stats
	private Integer codeUseCount;
	private Integer prodUseCount;
	private Integer testUseCount;

	/*
	 * Default Constuctor
	 */
	public FieldType() {
	}

	/**
	 * Copy constructor
	 *
	 * @param obj
	 */
	public FieldType(FieldType obj) {
		// This is a shallow copy: max and min share their Number references with the source, and
		// restSchemaVersion is not copied.
		super(obj);
		this.length = obj.length;
		this.startPosition = obj.startPosition;
		this.sasInFormat = obj.sasInFormat;
		this.sasFormat = obj.sasFormat;
		this.ruleAccessible = obj.ruleAccessible;
		this.beginBuildId = obj.beginBuildId;
		this.endBuildId = obj.endBuildId;
		this.dbType = obj.dbType;
		this.variableType = obj.variableType;
		this.altName = obj.altName;
		this.counts = obj.counts;
		this.max = obj.max;
		this.min = obj.min;
		this.category = obj.category;
		this.fieldSegAcronym = obj.fieldSegAcronym;
		this.access = obj.access;
		this.segmentInstance = obj.segmentInstance;
		this.maskingType = obj.maskingType;
		this.dataPopValue = obj.dataPopValue;
		this.initialValue = obj.initialValue;
		this.codeUseCount = obj.codeUseCount;
		this.prodUseCount = obj.prodUseCount;
		this.testUseCount = obj.testUseCount;
	}

	/**
	 * Overrides the clone method
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Standard constructor
	 *
	 * @param id
	 * @param name
	 * @param parent
	 */
	public FieldType(Long id, String name, SegmentType parent) {
		super(id, name, parent);
	}

	/**
	 * Gets the length property
	 *
	 * @return The field length
	 */
	public Short getLength() {
		return length;
	}

	/**
	 * Sets the length property
	 *
	 * @param length The field length
	 */
	public void setLength(Short length) {
		this.length = length;
	}

	/**
	 * Gets the startPosition property
	 *
	 * @return The field start position
	 */
	public Integer getStartPosition() {
		return startPosition;
	}

	/**
	 * Sets the startPosition property
	 *
	 * @param startPosition The field start position
	 */
	public void setStartPosition(Integer startPosition) {
		this.startPosition = startPosition;
	}

	/**
	 * Gets the sasInFormat property
	 *
	 * @return The field SAS in format
	 */
	public String getSasInFormat() {
		return sasInFormat;
	}

	/**
	 * Sets the sasInFormat property
	 *
	 * @param sasInFormat The fields SAS in format
	 */
	public void setSasInFormat(String sasInFormat) {
		this.sasInFormat = sasInFormat;
	}

	/**
	 * Gets the sasFormat property
	 *
	 * @return The fields SAS format
	 */
	public String getSasFormat() {
		return sasFormat;
	}

	/**
	 * Sets the sasFormat property
	 *
	 * @param sasFormat The fields SAS format
	 */
	public void setSasFormat(String sasFormat) {
		this.sasFormat = sasFormat;
	}

	/**
	 * Gets the ruleAccessible property. Read as True when the character is 1 or else false
	 *
	 * @return the ruleAccessible property.
	 */
	@JsonProperty("ruleAccessible")
	public boolean isRuleAccessible() {
		// Any char other than '1' or '0' is read as '0', because BooleanUtils.toBoolean throws
		// IllegalArgumentException when the string matches neither value.
		String str = String.valueOf(ruleAccessible);
		if (!(str.equals("1") || str.equals("0"))) {
			str = "0";
		}
		return BooleanUtils.toBoolean(str, "1", "0");
	}

	/**
	 * @return true if the variable type is a date, time or datetime
	 */
	@JsonIgnore
	public boolean isDateTimeType() {
		boolean ret = false;
		VariableType variableTypeEnum = this.getVariableTypeEnum();
		// Comparing with == also handles a null enum, giving false.
		if (variableTypeEnum == VariableType.DATE || variableTypeEnum == VariableType.TIME || variableTypeEnum == VariableType.DATETIME) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Sets the ruleAccessible property
	 *
	 * @param ruleAccessible The new rule accessible property
	 */
	public void setRuleAccessible(boolean ruleAccessible) {
		this.ruleAccessible = ruleAccessible ? '1' : '0';
	}

	/**
	 * @param ruleAccessible While the database field is boolean, that's just a place holder
	 */
	@JsonIgnore
	public void setRuleAccessible(char ruleAccessible) {
		this.ruleAccessible = ruleAccessible;
	}

	/**
	 * Gets the beginBuildId property
	 *
	 * @return beginBuildId
	 */
	public Long getBeginBuildId() {
		return beginBuildId;
	}

	/**
	 * Sets the beginBuildId property
	 *
	 * @param beginBuildId The new beginBuildId
	 */
	public void setBeginBuildId(Long beginBuildId) {
		this.beginBuildId = beginBuildId;
	}

	/**
	 * Gets the endBuildId property
	 *
	 * @return endBuildId
	 */
	public Long getEndBuildId() {
		return endBuildId;
	}

	/**
	 * Sets the endBuildId property
	 *
	 * @param endBuildId The new endBuildId
	 */
	public void setEndBuildId(Long endBuildId) {
		this.endBuildId = endBuildId;
	}

	/**
	 * Gets the dbType property
	 *
	 * @return DbType
	 */
	public String getDbType() {
		return dbType;
	}

	/**
	 * Sets the dbType property
	 *
	 * @param dbType the dbType to set
	 */
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * Get the type as an enum
	 *
	 * @return The variable type
	 */
	@JsonIgnore
	public VariableType getVariableTypeEnum() {
		return VariableType.value(this.variableType);
	}

	/**
	 *
	 * @return The Variable Type
	 */
	public String getVariableType() {
		return variableType;
	}

	/**
	 * Sets the field variableType property
	 *
	 * @param variableType non-null VariableType
	 */
	public void setVariableType(String variableType) {
		this.variableType = variableType;
	}

	/**
	 * Set the altName value. This is always in upper case.
	 *
	 * @param altName the value
	 */
	public void setAltName(String altName) {
		// Null is ignored and leaves the current value. Upper-casing uses the default locale.
		if (altName != null) {
			this.altName = altName.toUpperCase();
		}
	}

	/**
	 * Get the altName value. This is always in upper case.
	 *
	 * @return the value
	 */
	public String getAltName() {
		return altName;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 *
	 * @return The category if set. Otherwise, the inverse correlation from segments. There could be multiple (ex. ACCOUNT)
	 *         but we'll just take one; OTHER if there is none.
	 */
	public String getCategory() {
		// An explicitly set category always wins. Otherwise categories come from the parent
		// segment's component types, and OTHER is used when there is no parent or nothing is
		// collected.
		if (category != null) {
			return category;
		}
		Set<String> ret = new HashSet<String>();
		SegmentType parent = this.getSegmentType();
		if (parent != null) {
			List<ComponentType> ctTypes = parent.getComponentTypes();
			for (ComponentType ctType : ctTypes) {
				// A component type without a category adds null to the set, and that null can be
				// returned.
				ret.add(ctType.getCategory());
			}
		}
		if (ret.isEmpty()) {
			ret.add(ComponentType.COMPONENT_CATEGORY_OTHER);
		}
		// With several categories, the one returned depends on HashSet iteration order, not on the
		// order of the component types.
		return ret.toArray(new String[]{})[0];
	}

	/**
	 * Get the parent segment type
	 *
	 * @return The parent segment type or null
	 */
	@JsonIgnore
	public SegmentType getSegmentType() {
		// The cast assumes the parent is a SegmentType; any other parent type throws
		// ClassCastException.
		return (SegmentType) super.getParent();
	}

	/** *
	 * Save state for Externalizable
	 *
	 * @param out The output stream
	 * @throws java.io.IOException
	 */
	@Override
	@JsonIgnore
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only name and variableType are externalized; every other field is lost on a round trip.
		// writeUTF rejects null, so both must be set. The order must match readExternal.
		out.writeUTF(this.getName());
		out.writeUTF(this.getVariableType());
	}

	/**
	 * Restore state for Externalizable
	 *
	 * @param in The input stream to read the saved state from.
	 * @throws java.io.IOException
	 * @throws ClassNotFoundException
	 */
	@Override
	@JsonIgnore
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the same order as writeExternal. Externalizable restores through the public
		// no-arg constructor.
		this.setName(in.readUTF());
		this.setVariableType(in.readUTF());
	}

	/**
	 * @return the count of times this field was found in decision tree nodes
	 */
	@JsonProperty("count")
	public int getCounts() {
		// Exposed in JSON as "count", while the setters are ignored, so JSON input never sets it.
		return counts;
	}

	/**
	 * @param counts the count of times this field was found in decision tree nodes
	 */
	@JsonIgnore
	public void setCounts(int counts) {
		this.counts = counts;
	}

	/**
	 * This sets counts if it's greater than the current value. This is useful when working on the same data from multiple table sources.
	 *
	 * @param counts Potentially increment the max
	 */
	@JsonIgnore
	public void setMaxCounts(int counts) {
		// Keeps the largest value seen. Starting from 0, negative values never replace it.
		if (counts > this.counts) {
			this.counts = counts;
		}
	}

	/**
	 * Get the max as a number only for numeric fields
	 *
	 * @return the max object
	 */
	@JsonProperty("max")
	public Number getMax() {
		return max;
	}

	/**
	 * Sets the max number; null is ignored
	 *
	 * @param max as a number value
	 */
	public void setMax(Number max) {
		// Null cannot clear max once set.
		if (max != null) {
			this.max = max;
		}
	}

	/**
	 * Get the min as a number only for numeric fields
	 *
	 * @return the min object
	 */
	@JsonProperty("min")
	public Number getMin() {
		return min;
	}

	/**
	 * Sets the min number; null is ignored
	 *
	 * @param min as a number value
	 */
	public void setMin(Number min) {
		if (min != null) {
			this.min = min;
		}
	}

	/**
	 *
	 * @return for ES name of index normally corresponding to rules-instance naming pattern
	 */
	public String getSegmentInstance() {
		return segmentInstance;
	}

	void setSegmentInstance() {
		if (fieldSegAcronym != null) {
			// The first character of the acronym is dropped, e.g. "Xabc" gives "abc". An empty
			// acronym throws StringIndexOutOfBoundsException.
			this.segmentInstance = fieldSegAcronym.substring(1);
		}
	}

	/**
	 * Get the segment acronym using field kinds. Name alone isn't strictly correlate
	 *
	 * @return the fieldSegAcronym
	 */
	public String getFieldSegAcronym() {
		return fieldSegAcronym;
	}

	/**
	 * Sets fieldSegAcronym. If it's a USER_DEFINED_VAR then set access. We assume this comes last
	 *
	 * @param fieldSegAcronym
	 */
	public void setFieldSegAcronym(String fieldSegAcronym) {
		// The field must be assigned first, because setAccess and setSegmentInstance both read it.
		this.fieldSegAcronym = fieldSegAcronym;
		this.setAccess();
		this.setSegmentInstance();
	}

	/**
	 * This is needed because FUSIONFLDS really should be editable.
	 */
	void setAccess() {
		if (this.fieldSegAcronym != null) {
			// The acronym is lower-cased in the default locale before matching the kind patterns.
			// A null acronym or no match gives read-only.
			String segName = this.fieldSegAcronym.toLowerCase();

			// RUR user segments, output client variables and user variables become read-write.
			// Input client variables stay read-only even though isCustomField counts them.
			if (FieldTypeKind.RUR_USERFIELD_KIND.containsRURSegment(segName)
					|| segName.matches(FieldTypeKind.OUTPUT_CLIENT_VAR_KIND.getNameRegexPattern())
					|| segName.matches(FieldTypeKind.USER_VAR_KIND.getNameRegexPattern())) {
				this.access = READ_WRITE;
				return;
			}
		}
		this.access = READ_ONLY;
	}

	/**
	 *
	 * @return read-only, read-write
	 */
	public String getAccess() {
		return access;
	}

	/**
	 * @return the maskingType
	 */
	public String getMaskingType() {
		return maskingType;
	}

	/**
	 * @param maskingType the maskingType to set
	 */
	public void setMaskingType(String maskingType) {
		this.maskingType = maskingType;
	}

	/**
	 * @return the dataPopValue
	 */
	public String getDataPopValue() {
		return dataPopValue;
	}

	/**
	 * @param dataPopValue the dataPopValue to set
	 */
	public void setDataPopValue(String dataPopValue) {
		this.dataPopValue = dataPopValue;
	}

	/**
	 * @return the initialValue
	 */
	public String getInitialValue() {
		return initialValue;
	}

	/**
	 * @param initialValue the initialValue to set
	 */
	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

	/**
	 * @return the codeUseCount
	 */
	public Integer getCodeUseCount() {
		return codeUseCount;
	}

	/**
	 * @param codeUseCount the codeUseCount to set
	 */
	public void setCodeUseCount(Integer codeUseCount) {
		this.codeUseCount = codeUseCount;
	}

	/**
	 * @return the prodUseCount
	 */
	public Integer getProdUseCount() {
		return prodUseCount;
	}

	/**
	 * @param prodUseCount the prodUseCount to set
	 */
	public void setProdUseCount(Integer prodUseCount) {
		this.prodUseCount = prodUseCount;
	}

	/**
	 * @return the testUseCount
	 */
	public Integer getTestUseCount() {
		return testUseCount;
	}

	/**
	 * @param testUseCount the testUseCount to set
	 */
	public void setTestUseCount(Integer testUseCount) {
		this.testUseCount = testUseCount;
	}

	/**
	 *
	 * @return true if this is an input client, output client or user variable.
	 */
	@JsonIgnore
	public boolean isCustomField() {
		if (this.fieldSegAcronym != null) {
			String segName = this.fieldSegAcronym.toLowerCase();
			// Unlike setAccess, input client variables count here.
			if (segName.matches(FieldTypeKind.INPUT_CLIENT_VAR_KIND.getNameRegexPattern())
					|| segName.matches(FieldTypeKind.OUTPUT_CLIENT_VAR_KIND.getNameRegexPattern())
					|| segName.matches(FieldTypeKind.USER_VAR_KIND.getNameRegexPattern())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a string about the contents. This is an enhanced version because the category is a computed value that can read a lot and it's insignificant
	 */
	@Override
	public String toString() {
		// Prints the raw category field rather than getCategory(), which avoids the parent walk.
		// ruleAccessible is printed as its raw char.
		return "FieldType [ruleAccessible=" + ruleAccessible + ", altName=" + altName + ", category=" + category + ", getId()=" + getId() + ", getName()=" + getName()
				+ ", getDisplayName()=" + getDisplayName() + ", getSegAcroynm()=" + getFieldSegAcronym() + "]";
	}

}

package com.ralnoro.finserv.common.ags.metadata;

import com.ralnoro.finserv.common.ags.data.sasinformat.SASInformat;
import com.ralnoro.finserv.common.ags.data.sasinformat.SupportedInformatType;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * FieldDefinition defines an individual field in a segment.
 *
 */
public class FieldDefinition {
	private Integer fieldId;
	private Integer segmentId;
	private Integer length;
	private String name;
	private String businessName;
	private String sasInFormat;
	private Integer startPosition;
	private Integer sortOrder;
	private String segIdVersion;
	private String segAcronym;
	private String dbType;
	private String maskingType;
	private SASInformat sasParser;
	private Pattern maskRegExPattern;
	private String maskRepl;
	private String variableType;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// startPosition is printed under the label "offset".
		buf.append("Field:").append("  name=").append(name).append(" fieldId=").append(fieldId).append(" segIdVersion=")
				.append(segIdVersion).append(" segmentId=").append(segmentId)
				.append(" offset=").append(startPosition).append(" length=").append(length).append(" sortOrder=")
				.append(sortOrder).append(" dbType=").append(dbType);
  	    return buf.toString();
	}

	/**
	 * Id of this field
	 * @return
	 */
	public Integer getFieldId() {
		return fieldId;
	}

	/**
	 * Set the id of this field.
	 * @param segmentFieldId
	 */
	public void setFieldId(Integer segmentFieldId) {
		this.fieldId = segmentFieldId;
	}

	/**
	 * Id of the segment that this field is part of
	 * @return
	 */
	public Integer getSegmentId() {
		return segmentId;
	}

	/**
	 *
	 * Set the id of the segment that this field is part of.
	 * @param segmentId
	 */
	public void setSegmentId(Integer segmentId) {
		this.segmentId = segmentId;
	}

	/**
	 * Length of this field
	 * @return
	 */
	public Integer getLength() {
		return length;
	}

	/**
	 * Set the length of this field.
	 * @param length
	 */
	public void setLength(Integer length) {
		this.length = length;
	}

	/**
	 * Name of field
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Name of field with the segment's varSegIdentifier substituted for the "##" at positions 1-2 of the name,
	 * if the name has it and the segment has a two character varSegIdentifier.
	 * @param segDef segment definition supplying the varSegIdentifier
	 * @return the substituted name, or the plain name otherwise
	 */
	public String getName(SegmentDefinition segDef) {
		// Index 1 is checked so the "##" must sit at the second and third characters; a name
		// shorter than three characters never matches. Only a non-null identifier of exactly two
		// characters is used, so the substituted name keeps its length. A null name or a null
		// segDef throws NullPointerException.
		if(name.startsWith("##", 1) && segDef.getVarSegIdentifier() != null && segDef.getVarSegIdentifier().length() == 2) {
			// overlay replaces indices 1 and 2 (end index 3 is exclusive), e.g. "X##AMT" with
			// identifier "07" gives "X07AMT".
			return StringUtils.overlay(name, segDef.getVarSegIdentifier(), 1, 3);
		}
		return name;
	}

	/**
	 * Set the name of this field
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the businessName
	 */
	public String getBusinessName() {
		return businessName;
	}

	/**
	 * @param businessName the businessName to set
	 */
	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	/**
	 * @return the sasInFormat
	 */
	public String getSasInFormat() {
		return sasInFormat;
	}

	/**
	 * Sets the informat and, if it is a supported one, the matching parser.
	 * @param sasInFormat the sasInFormat to set
	 */
	public void setSasInFormat(String sasInFormat) {
		// The informat string is stored before the lookup, so it is kept even when no parser is
		// found.
		this.sasInFormat = sasInFormat;
		SupportedInformatType t;
		// The parser is replaced only for a supported informat; otherwise sasParser keeps whatever
		// it held before.
		if((t = SupportedInformatType.getSASInFormat(sasInFormat)) != null){
			setSasParser(t.getParser());
		}
	}

	/**
	 * Start position of this field
	 * @return
	 */
	public Integer getStartPosition() {
		return startPosition;
	}

	/**
	 * Set the start position of this field
	 * @param startPosition
	 */
	public void setStartPosition(Integer startPosition) {
		this.startPosition = startPosition;
	}

	/**
	 * When a segment has multiple field definitions this field determines the ordering or sequence of the fields.
	 * @return
	 */
	public Integer getSortOrder() {
		return sortOrder;
	}

	/**
	 * Set the sort order of this field
	 * @param sortOrder
	 */
	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Get the segment identifier of the segment this field is part of
	 * @return
	 */
	public String getSegIdVersion() {
		return segIdVersion;
	}

	/**
	 * Set the segment identifier of the segment this field is part of
	 * @param segIdVersion
	 */
	public void setSegIdVersion(String segIdVersion) {
		this.segIdVersion = segIdVersion;
	}

	/**
	 * @return the segAcronym
	 */
	public String getSegAcronym() {
		return segAcronym;
	}

	/**
	 * @param segAcronym the segAcronym to set
	 */
	public void setSegAcronym(String segAcronym) {
		this.segAcronym = segAcronym;
	}

	/**
	 * @return the dbType
	 */
	public String getDbType() {
		return dbType;
	}

	/**
	 * @param dbType the dbType to set
	 */
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * @return the variableType
	 */
	public String getVariableType() {
		return variableType;
	}

	/**
	 * @param variableType the variableType to set
	 */
	public void setVariableType(String variableType) {
		this.variableType = variableType;
	}

	/**
	 * @return the sasParser
	 */
	public SASInformat getSasParser() {
		return sasParser;
	}

	/**
	 * @param sasParser the sasParser to set
	 */
	public void setSasParser(SASInformat sasParser) {
		this.sasParser = sasParser;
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
	 * @return the maskRegExPattern
	 */
	public Pattern getMaskRegExPattern() {
		return maskRegExPattern;
	}

	/**
	 * @param maskExpression the regular expression compiled into the maskRegExPattern
	 */
	public void setMaskRegEx(String maskExpression) {
		// The expression is compiled once here rather than on each use. An invalid expression
		// throws PatternSyntaxException and a null one throws NullPointerException, leaving the
		// previous pattern in place.
		this.maskRegExPattern = Pattern.compile(maskExpression);
	}

	/**
	 * @return the maskRepl
	 */
	public String getMaskRepl() {
		return maskRepl;
	}

	/**
	 * @param maskRepl the maskRepl to set
	 */
	public void setMaskRepl(String maskRepl) {
		this.maskRepl = maskRepl;
	}

}

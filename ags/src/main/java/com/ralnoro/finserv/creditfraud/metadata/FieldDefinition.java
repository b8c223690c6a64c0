/*
 * Holds the metadata for one field inside a segment, filled through setters. It records the
 * field's ids, name, offset, length, sort order, segment acronym and version, database type and
 * SAS informat. Setting the informat text also looks up and stores the matching SASInformat
 * parser, so the two stay paired when a known informat is given.
 */
package com.ralnoro.finserv.creditfraud.metadata;

import com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SASInformat;
import com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SupportedInformatType;

/**
 * This class is a data object that contains the metadata information that defines a field within a segment.
 *
 */
public class FieldDefinition {
    private Integer fieldId;
    private Integer segmentId;
    private Integer length;
    private String name;
    /**
     * startPosition is the field's offset within the segment, and toString prints it as offset.
     */
    private Integer startPosition;

    private Integer sortOrder;

    private String segIdVersion;
    private String segAcronym;
    private String dbType;
    private String sasInFormat;
    /**
     * This parser is derived from sasInFormat by setSasInFormat, or set directly through
     * setSasParser.
     */
    private SASInformat sasParser;

    /**
     * Prints the identifying and layout fields for logging; sasInFormat, segAcronym and the parser
     * are left out.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Field:  name=" + name + " fieldId=" + fieldId + " segIdVersion=" + segIdVersion + " segmentId=" + segmentId + " offset="
                + startPosition + " length=" + length + " sortOrder=" + sortOrder + " dbType=" + dbType);
        return buf.toString();
    }

    /**
     * @return the fieldId
     */
    public Integer getFieldId() {
        return this.fieldId;
    }

    /**
     * @param segmentFieldId the fieldId to set
     */
    public void setFieldId(Integer segmentFieldId) {
        this.fieldId = segmentFieldId;
    }

    /**
     * @return the segmentId
     */
    public Integer getSegmentId() {
        return this.segmentId;
    }

    /**
     * @param segmentId the segmentId to set
     */
    public void setSegmentId(Integer segmentId) {
        this.segmentId = segmentId;
    }

    /**
     * @return the length
     */
    public Integer getLength() {
        return this.length;
    }

    /**
     * @param length the length to set
     */
    public void setLength(Integer length) {
        this.length = length;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the startPosition
     */
    public Integer getStartPosition() {
        return this.startPosition;
    }

    /**
     * @param startPosition the startPosition to set
     */
    public void setStartPosition(Integer startPosition) {
        this.startPosition = startPosition;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSegIdVersion() {
        return segIdVersion;
    }

    public void setSegIdVersion(String segIdVersion) {
        this.segIdVersion = segIdVersion;
    }

    public String getSegAcronym() {
        return segAcronym;
    }

    public void setSegAcronym(String segAnconym) {
        this.segAcronym = segAnconym;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getSasInFormat() {
        return sasInFormat;
    }

    /**
     * Stores the text first, then asks SupportedInformatType for a match. When no match is found,
     * the previously set parser, if any, stays in place.
     */
    public void setSasInFormat(String format) {
        this.sasInFormat = format;
        SupportedInformatType t = SupportedInformatType.getSASInFormat(format);
        if (t != null)
            setSasParser(t.getParser());
    }

    public SASInformat getSasParser() {
        return sasParser;
    }

    /**
     * Replaces the parser without changing sasInFormat, so the two can differ after this call.
     */
    public void setSasParser(SASInformat sasParser) {
        this.sasParser = sasParser;
    }
}

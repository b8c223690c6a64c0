/*
 * Holds the metadata for one field of a segment: its ids, byte length, start position, names,
 * database type, SAS informat and masking settings. Setting the informat string also looks up a
 * matching SupportedInformatType and stores that type's parser, so later parsing can call
 * getSasParser without re-reading the format text. getName(SegmentDefinition) fills a name's "##"
 * placeholder from the segment's variable segment identifier. Masking reads a compiled Pattern
 * together with a replacement string, and both are set separately.
 */
package com.ralnoro.finserv.common.ags.metadata;

import com.ralnoro.finserv.common.ags.data.sasinformat.SASInformat;
import com.ralnoro.finserv.common.ags.data.sasinformat.SupportedInformatType;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FieldDefinition {

    private Integer fieldId;
    private Integer segmentId;
    private Integer length;          // Length of field in number of bytes
    private String name;
    private String businessName;
    private String sasInFormat;
    private Integer startPosition;   // (1 relative) Where is segment (not field) located on this node
    private Integer sortOrder;       // Order of this segment in structure
    private String segIdVersion;
    private String segAcronym;
    private String dbType;            // VARCHAR, INT, etc
    private String maskingType;       // REGEXP, etc
    private SASInformat sasParser;  // Used by the parsing class to include the sas in informat parsing capability for each field (1 per field)

    // Fields used by masking
    private Pattern maskRegExPattern;
    /**
     * Replacement text that goes with maskRegExPattern, and it is set independently of the
     * pattern.
     */
    private String maskRepl;

    /**
     * Determine the type of SAS variable this field represents
     * A=alpha variable, N=numeric variable
     */
    private String variableType;

    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        // Prints startPosition under the label "offset". It leaves out businessName, sasInFormat,
        // variableType and the masking settings.
        buf.append ("Field:  name=" + name + " fieldId="+ fieldId + " segIdVersion=" + segIdVersion + " segmentId=" + segmentId + " offset=" + startPosition + " length=" + length + " sortOrder=" + sortOrder + " dbType=" + dbType);

        return buf.toString();
    }

    public Integer getFieldId() {

        return fieldId;
    }

    public void setFieldId(Integer segmentFieldId) {

        this.fieldId = segmentFieldId;
    }

    public Integer getSegmentId() {

        return segmentId;
    }

    public void setSegmentId(Integer segmentId) {
        this.segmentId = segmentId;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer variableLength) {
        this.length = variableLength;
    }

    public String getName() {
        return name;
    }


    //!! only used for ##?, ##?# formats is for the VARSEGID
    public String getName(SegmentDefinition segmentDefinition) {
        // Only names whose second and third characters are "##" are rewritten, and only when the
        // segment's identifier is exactly two characters, so the name keeps its length. For
        // example, "A##B" with identifier "XY" becomes "AXYB", since overlay replaces indexes 1
        // and 2. The length check keeps substring(1,3) in range for names such as "A#". Both name
        // and segmentDefinition are dereferenced here, so neither may be null.
        if (name.length() >= 3 && name.substring(1,3).equals("##") && segmentDefinition.getVarSegIdentifier()!=null && segmentDefinition.getVarSegIdentifier().length()==2)
            return StringUtils.overlay(name,segmentDefinition.getVarSegIdentifier(),1,3);
        else return name;
    }
    public void setName(String variableName) {
        this.name = variableName;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessVariableName) {
        this.businessName = businessVariableName;
    }

    public String getSasInFormat() {
        return sasInFormat;
    }

    public void setSasInFormat(String format) {
        this.sasInFormat = format;

        //!! Now, turn the SAS informat into our own
        SupportedInformatType t = SupportedInformatType.getSASInFormat(format);
        if (t!=null)
            setSasParser(t.getParser());
    }

    public Integer getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(Integer fieldStartPosition) {
        this.startPosition = fieldStartPosition;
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

    public void setSegIdVersion(String segmentIDVersion) {
        this.segIdVersion = segmentIDVersion;
    }

    public String getSegAcronym() {
        return segAcronym;
    }

    public void setSegAcronym(String segmentAcronym) {
        this.segAcronym = segmentAcronym;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getVariableType() {
        return variableType;
    }

    public void setVariableType(String variableType) {
        this.variableType = variableType;
    }

    public SASInformat getSasParser() {
        return sasParser;
    }

    public void setSasParser(SASInformat sasParser) {
        this.sasParser = sasParser;
    }

    public String getMaskingType() {
        return maskingType;
    }

    public void setMaskingType(String maskingType) {
        this.maskingType = maskingType;
    }


    public Pattern getMaskRegExPattern() {
        return maskRegExPattern;
    }

    /**
     * The expression is compiled once here, so masking reuses the Pattern for every value. An
     * invalid expression throws PatternSyntaxException and a null one throws NullPointerException,
     * and in both cases the previous pattern stays in place.
     */
    public void setMaskRegEx(String maskExpression) {
        this.maskRegExPattern = Pattern.compile(maskExpression);
    }

    public String getMaskRepl() {
        return maskRepl;
    }

    public void setMaskRepl(String maskRepl) {
        this.maskRepl = maskRepl;
    }
}

/*
 * Holds the metadata for one field of a segment: its length and element count, its names and
 * description, its type and format codes for SAS, Java, COBOL and BASIC, and create and
 * last-update audit data with two indicator flags. Most members are plain getters and setters, and
 * the full constructor fills the descriptive values and stamps the create audit. Equality and
 * hashing use only length, name and the three SAS type and format values, so the id, descriptions,
 * other type codes and audit data never affect them. toString gives just the name, while
 * toStringEnhanced lists every field.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * JavaBean class for a Field in a Segment.
 */
public class Field
        implements SegmentField, Serializable {
    /**
     * Unique identifier for Field
     */
    private Integer id;
    /**
     * Length is kept as a boxed Integer, so it stays null for beans built with the no-argument or
     * id-only constructor; equals and hashCode both handle that null.
     */
    private Integer length;
    private String name;
    private String businessName;
    private String description;
    private String sasValue;
    private String sasVartype;
    private String sasInformat;
    private String sasFormat;
    private String javaVartype;
    private String cobolVartype;
    private String basicVartype;
    private Integer elementCount;
    private String createUser;
    private Date createTimestamp;
    private String lstupdtUser;
    private Date lstupdtTimestamp;
    private boolean logicalDelInd;
    private boolean agsBinFormatInd;

    public Field() {
    }

    /**
     * Builds a bean with only the id set; every other reference field is null and both flags are
     * false, so equals treats it as equal to any other Field whose five compared fields are also
     * null.
     */
    public Field(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer newLength) {
        this.length = newLength;
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        this.name = newName;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String newBusinessName) {
        this.businessName = newBusinessName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String newDescription) {
        this.description = newDescription;
    }

    public String getSasValue() {
        return sasValue;
    }

    public void setSasValue(String newSasValue) {
        this.sasValue = newSasValue;
    }

    public String getSasVartype() {
        return sasVartype;
    }

    public void setSasVartype(String newSasVartype) {
        sasVartype = newSasVartype;
    }

    public String getSasInformat() {
        return sasInformat;
    }

    public void setSasInformat(String newSasInformat) {
        sasInformat = newSasInformat;
    }

    public String getSasFormat() {
        return sasFormat;
    }

    public void setSasFormat(String newSasFormat) {
        sasFormat = newSasFormat;
    }

    public String getJavaVartype() {
        return javaVartype;
    }

    public void setJavaVartype(String newJavaVartype) {
        javaVartype = newJavaVartype;
    }

    public String getCobolVartype() {
        return cobolVartype;
    }

    public void setCobolVartype(String newCobolVartype) {
        cobolVartype = newCobolVartype;
    }

    public String getBasicVartype() {
        return basicVartype;
    }

    public void setBasicVartype(String newBasicVartype) {
        basicVartype = newBasicVartype;
    }

    public Integer getElementCount() {
        return elementCount;
    }

    public void setElementCount(Integer newElementCount) {
        this.elementCount = newElementCount;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String newCreateUser) {
        createUser = newCreateUser;
    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Date newCreateTimestamp) {
        createTimestamp = newCreateTimestamp;
    }

    public String getLstupdtUser() {
        return lstupdtUser;
    }

    public void setLstupdtUser(String newLstupdtUser) {
        lstupdtUser = newLstupdtUser;
    }

    public Date getLstupdtTimestamp() {
        return lstupdtTimestamp;
    }

    public void setLstupdtTimestamp(Date newLstupdtTimestamp) {
        lstupdtTimestamp = newLstupdtTimestamp;
    }

    public boolean isLogicalDelInd() {
        return logicalDelInd;
    }

    public void setLogicalDelInd(boolean newLogicalDelInd) {
        this.logicalDelInd = newLogicalDelInd;
    }

    public boolean isAgsBinFormatInd() {
        return agsBinFormatInd;
    }

    public void setAgsBinFormatInd(boolean newAgsBinFormatInd) {
        this.agsBinFormatInd = newAgsBinFormatInd;
    }

    /**
     * Fills the descriptive and type values and starts the create audit: createUser becomes the
     * literal "user", createTimestamp the current time, and both flags false. The id and the
     * last-update fields stay null, so an id has to be set afterwards wherever one is needed.
     * Length and element count are boxed from the primitive arguments.
     */
    public Field(int newLength,
                 String newName,
                 String newBusinessName,
                 String newDescription,
                 String newSasValue,
                 String newSasVartype,
                 String newSasInformat,
                 String newSasFormat,
                 String cVartype,
                 String newJavaVartype,
                 String newCobolVartype,
                 String newBasicVartype,
                 int newElementCount) {

        this.length = new Integer(newLength);
        this.name = newName;
        this.businessName = newBusinessName;
        this.description = newDescription;
        this.sasValue = newSasValue;
        this.sasVartype = newSasVartype;
        this.sasInformat = newSasInformat;
        this.sasFormat = newSasFormat;
        this.javaVartype = newJavaVartype;
        this.cobolVartype = newCobolVartype;
        this.basicVartype = newBasicVartype;
        this.elementCount = new Integer(newElementCount);
        this.createUser = "user";
        this.createTimestamp = new Date();
        this.logicalDelInd = false;
        this.agsBinFormatInd = false;
    }

    /**
     * Sets the same length field as setLength, but from a primitive int, so it never stores null;
     * for example 12 is stored as Integer 12.
     */
    public void setSegfldd_length_in_bytes(int newLength) {
        this.length = new Integer(newLength);
    }

    /**
     * Sets elementCount just as setElementCount does, but from a primitive int, so it never stores
     * null.
     */
    public void setSegfldd_num_elements(int newElementCount) {
        this.elementCount = new Integer(newElementCount);
    }

    /**
     * Determines whether another object is equal to this Field.  The result is
     * <code>true</code> if and only if the argument is not
     * <code>null</code> and is a Field object that contains the
     * same values of length, name, sasVartype,
     * sasInformat and sasFormat.
     *
     * @param o the object to compare this Field against.
     * @return <code>true</code> if the Fields are equal;
     *         <code>false</code> otherwise.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // Uses exact class comparison rather than instanceof, so an instance of a subclass of
        // Field never equals a plain Field, even when every value matches.
        if (getClass() != o.getClass()) {
            return false;
        }

        Field fld = (Field)o;
        // Compares each of the five fields null-safely: two nulls match, and a null never matches
        // a value. The id and all other fields are ignored, so two rows with different ids but the
        // same length, name and SAS type, informat and format count as equal.
        boolean compare = (((length == null) ? (fld.length == null) : length.equals(fld.length)) &&
                ((name == null) ? (fld.name == null) : name.equals(fld.name)) &&
                ((sasVartype == null) ? (fld.sasVartype == null) : sasVartype.equals(fld.sasVartype)) &&
                ((sasInformat == null) ? (fld.sasInformat ==
                                          null) : sasInformat.equals(fld.sasInformat)) &&
                ((sasFormat == null) ? (fld.sasFormat ==
                                        null) : sasFormat.equals(fld.sasFormat)));

        return compare;
    }

    /**
     * Generates a hashcode for this Field.
     *
     * @return Returns the hashcode value.
     */
    public int hashCode() {
        // Mixes the same five fields that equals compares, so equal Fields always get the same
        // hash. It starts from 17 and multiplies by 37 at each step; with a length of 8, the first
        // step gives 17 * 37 + 8 = 637.
        int result = 17;

        result = 37 * result + ((length == null) ? 0 : length.intValue());

        result =
            (name == null) ? 0 : 37 * result + name.hashCode();

        result =
            (sasVartype == null) ? 0 : 37 * result + sasVartype.hashCode();

        result =
            (sasInformat == null) ? 0 : 37 * result + sasInformat.hashCode();

        result =
            (sasFormat == null) ? 0 : 37 * result + sasFormat.hashCode();

        return result;
    }

    /**
     * Returns the name alone, which is null when no name was set.
     */
    public String toString() {
        return name;
    }

    public String toStringEnhanced() {
        // Builds a comma-separated list of key=value pairs for all nineteen fields in declaration
        // order; string concatenation prints null values as "null".
        StringBuffer sb = new StringBuffer();
        sb.append("id=" + id);
        sb.append(", length=" + length);
        sb.append(", name=" + name);
        sb.append(", businessName=" + businessName);
        sb.append(", description=" + description);
        sb.append(", sasValue=" + sasValue);
        sb.append(", sasVartype=" + sasVartype);
        sb.append(", sasInformat=" + sasInformat);
        sb.append(", sasFormat=" + sasFormat);
        sb.append(", javaVartype=" + javaVartype);
        sb.append(", cobolVartype=" + cobolVartype);
        sb.append(", basicVartype=" + basicVartype);
        sb.append(", elementCount=" + elementCount);
        sb.append(", createUser=" + createUser);
        sb.append(", createTimestamp=" + createTimestamp);
        sb.append(", lstupdtUser=" + lstupdtUser);
        sb.append(", lstupdtTimestamp=" + lstupdtTimestamp);
        sb.append(", logicalDelInd=" + logicalDelInd);
        sb.append(", agsBinFormatInd=" + agsBinFormatInd);

        return sb.toString();
    }

}

/*
 * Holds the metadata of one record field: byte length, names, description, SAS, Java, COBOL and
 * basic type and format strings, a repeat count, audit users and timestamps, and two flags.
 * Objects are built empty and filled through setters, or filled at once by the long constructor,
 * which also stamps the creator and creation time. equals and hashCode look only at length, name
 * and the three SAS type and format strings, so a Field's place in hash collections rests on those
 * five values, not on id. toString gives just the name; toStringEnhanced gives every field.
 */
package com.ralnoro.finserv.creditfraud.common.domain;

import java.io.Serializable;
import java.util.Date;

public class Field implements SegmentField, Serializable
{

	/**
	 * Database key. Only Field(Integer) and setId set it, and neither equals nor hashCode reads
	 * it.
	 */
	private Integer id;

	private Integer length; //length_in_bytes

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

	/**
	 * Logical delete flag. equals never reads it, so a deleted field and a live one that share the
	 * five compared values are equal.
	 */
	private boolean logicalDelInd;

	private boolean agsBinFormatInd;

	/**
	 * Leaves every reference field null and both flags false, so equals and hashCode then see five
	 * nulls.
	 */
	public Field()
	{
	}

	/**
	 * Sets only the key; all other fields stay null or false.
	 */
	public Field( Integer id )
	{
		this.id = id;
	}

	//getters & setters
	public Integer getId()
	{
		return id;
	}

	public void setId( Integer id )
	{
		this.id = id;
	}

	public Integer getLength()
	{
		return length;
	}

	public void setLength( Integer segfldd_length_in_bytes )
	{
		this.length = segfldd_length_in_bytes;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String segfldd_name )
	{
		this.name = segfldd_name;
	}

	public String getBusinessName()
	{
		return businessName;
	}

	public void setBusinessName( String segfldd_businessname )
	{
		this.businessName = segfldd_businessname;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String segfldd_description )
	{
		this.description = segfldd_description;
	}

	public String getSasValue()
	{
		return sasValue;
	}

	public void setSasValue( String segfldd_ex_sas_value )
	{
		this.sasValue = segfldd_ex_sas_value;
	}

	public String getSasVartype()
	{
		return sasVartype;
	}

	public void setSasVartype( String segfldd_sas_var_type )
	{
		this.sasVartype = segfldd_sas_var_type;
	}

	public String getSasInformat()
	{
		return sasInformat;
	}

	public void setSasInformat( String segfldd_sas_informat )
	{
		this.sasInformat = segfldd_sas_informat;
	}

	public String getSasFormat()
	{
		return sasFormat;
	}

	public void setSasFormat( String segfldd_sas_format )
	{
		this.sasFormat = segfldd_sas_format;
	}

	public String getJavaVartype()
	{
		return javaVartype;
	}

	public void setJavaVartype( String segfldd_java_var_type )
	{
		this.javaVartype = segfldd_java_var_type;
	}

	public String getCobolVartype()
	{
		return cobolVartype;
	}

	public void setCobolVartype( String segfldd_cobol_var_type )
	{
		this.cobolVartype = segfldd_cobol_var_type;
	}

	public String getBasicVartype()
	{
		return basicVartype;
	}

	public void setBasicVartype( String segfldd_basic_var_type )
	{
		this.basicVartype = segfldd_basic_var_type;
	}

	public Integer getElementCount()
	{
		return elementCount;
	}

	/**
	 * Number of elements, or the number of repetition of a field in the list.
	 */
	public void setElementCount( Integer segfldd_num_elements )
	{
		this.elementCount = segfldd_num_elements;
	}

	public String getCreateUser()
	{
		return createUser;
	}

	public void setCreateUser( String segfldd_create_user )
	{
		this.createUser = segfldd_create_user;
	}

	public Date getCreateTimestamp()
	{
		return createTimestamp;
	}

	public void setCreateTimestamp( Date segfldd_create_timestamp )
	{
		this.createTimestamp = segfldd_create_timestamp;
	}

	public String getLstupdtUser()
	{
		return lstupdtUser;
	}

	public void setLstupdtUser( String segfldd_lstupdt_user )
	{
		this.lstupdtUser = segfldd_lstupdt_user;
	}

	public Date getLstupdtTimestamp()
	{
		return lstupdtTimestamp;
	}

	public void setLstupdtTimestamp( Date segfldd_lstupdt_timestamp )
	{
		this.lstupdtTimestamp = segfldd_lstupdt_timestamp;
	}

	public boolean isLogicalDelInd()
	{
		return logicalDelInd;
	}

	public void setLogicalDelInd( boolean segfldd_logdel_ind )
	{
		this.logicalDelInd = segfldd_logdel_ind;
	}

	public boolean isAgsBinFormatInd()
	{
		return agsBinFormatInd;
	}

	public void setAgsBinFormatInd( boolean segfldd_sas_ags_bin_informat_ind )
	{
		this.agsBinFormatInd = segfldd_sas_ags_bin_informat_ind;
	}

	/**
	 * Fills the descriptive fields from plain ints and strings, sets createUser to the literal
	 * "user" and sets createTimestamp to the current time. id, lstupdtUser and lstupdtTimestamp
	 * stay null.
	 */
	public Field( int segfldd_length_in_bytes, String segfldd_name, String segfldd_businessname, String segfldd_description, String segfldd_ex_sas_value,
			String segfldd_sas_var_type, String segfldd_sas_informat, String segfldd_sas_format, String segfldd_c_var_type, String segfldd_java_var_type,
			String segfldd_cobol_var_type, String segfldd_basic_var_type, int segfldd_num_elements )
	{
		this.length = new Integer( segfldd_length_in_bytes );
		this.name = segfldd_name;
		this.businessName = segfldd_businessname;
		this.description = segfldd_description;
		this.sasValue = segfldd_ex_sas_value;
		this.sasVartype = segfldd_sas_var_type;
		this.sasInformat = segfldd_sas_informat;
		this.sasFormat = segfldd_sas_format;
		this.javaVartype = segfldd_java_var_type;
		this.cobolVartype = segfldd_cobol_var_type;
		this.basicVartype = segfldd_basic_var_type;
		this.elementCount = new Integer( segfldd_num_elements );
		this.createUser = "user";
		this.createTimestamp = new Date();
		this.logicalDelInd = false;
		this.agsBinFormatInd = false;
	}

	/**
	 * Takes a primitive int and boxes it, so unlike setLength it cannot store null; a null length
	 * must go through setLength.
	 */
	public void setSegfldd_length_in_bytes( int segfldd_length_in_bytes )
	{
		this.length = new Integer( segfldd_length_in_bytes );
	}

	/**
	 * Primitive counterpart of setElementCount; only setElementCount can make the count null.
	 */
	public void setSegfldd_num_elements( int segfldd_num_elements )
	{
		this.elementCount = new Integer( segfldd_num_elements );
	}

	public boolean equals( Object o )
	{
		if( o == this )
			return true;
		if( o == null )
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain Field, even
		// with the same values.
		if( getClass() != o.getClass() )
			return false;
		// Each comparison below counts two nulls as a match and a null against a value as a
		// mismatch. id, businessName, description, the other type strings, element count, audit
		// data and both flags are ignored.
		Field fld = (Field) o;
		// Two fields are equal when length, name, sasVartype, sasInformat and sasFormat match.
		boolean compare = ( ( this.length == null ? fld.length == null : this.length.equals( fld.length ) ) && ( this.name == null ? fld.name == null : this.name.equals( fld.name ) )
				&& ( this.sasVartype == null ? fld.sasVartype == null : this.sasVartype.equals( fld.sasVartype ) )
				&& ( this.sasInformat == null ? fld.sasInformat == null : this.sasInformat.equals( fld.sasInformat ) ) && ( this.sasFormat == null ? fld.sasFormat == null : this.sasFormat
				.equals( fld.sasFormat ) ) );

		return compare;
	}

	/**
	 * A null length adds 0 in place of its intValue(). A null
	 * name, sasVartype, sasInformat or sasFormat resets result to 0 and drops what the earlier
	 * fields added. Equal objects still hash alike because equals compares the same fields.
	 */
	public int hashCode()
	{
		int result = 17;

		// Worked example: a length of 8 gives 37 * 17 + 8 = 637. A non-null name then gives 37 *
		// 637 + name.hashCode(), while a null name drops the 637 and continues from 0.
		result = 37 * result + ( this.length == null ? 0 : this.length.intValue() ); // length
		result = ( this.name == null ? 0 : 37 * result + this.name.hashCode() ); // name
		result = ( this.sasVartype == null ? 0 : 37 * result + this.sasVartype.hashCode() ); // sasVartype
		result = ( this.sasInformat == null ? 0 : 37 * result + this.sasInformat.hashCode() ); // sasInformat
		result = ( this.sasFormat == null ? 0 : 37 * result + this.sasFormat.hashCode() ); // sasFormat

		return result;
	}

	/**
	 * toString: return NAME
	 */
	public String toString()
	{
		// Returns the name unchanged, so this gives null when no name was set.
		return this.name;
	}

	/**
	 * Lists all nineteen fields as comma-separated name=value pairs. String concatenation prints
	 * null values as null and dates in Date.toString form.
	 */
	public String toStringEnhanced()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "id=" + this.id );
		sb.append( ", length=" + this.length );
		sb.append( ", name=" + this.name );
		sb.append( ", businessName=" + this.businessName );
		sb.append( ", description=" + this.description );
		sb.append( ", sasValue=" + this.sasValue );
		sb.append( ", sasVartype=" + this.sasVartype );
		sb.append( ", sasInformat=" + this.sasInformat );
		sb.append( ", sasFormat=" + this.sasFormat );
		sb.append( ", javaVartype=" + this.javaVartype );
		sb.append( ", cobolVartype=" + this.cobolVartype );
		sb.append( ", basicVartype=" + this.basicVartype );
		sb.append( ", elementCount=" + this.elementCount );
		sb.append( ", createUser=" + this.createUser );
		sb.append( ", createTimestamp=" + this.createTimestamp );
		sb.append( ", lstupdtUser=" + this.lstupdtUser );
		sb.append( ", lstupdtTimestamp=" + this.lstupdtTimestamp );
		sb.append( ", logicalDelInd=" + this.logicalDelInd );
		sb.append( ", agsBinFormatInd=" + this.agsBinFormatInd );

		return sb.toString();
	}

}

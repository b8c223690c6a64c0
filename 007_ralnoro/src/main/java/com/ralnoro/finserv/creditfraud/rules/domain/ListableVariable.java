/*
 * Declares the contract for a variable that can be listed for rule building: a field placed in a
 * segment by id, starting position and length, with business and technical names, masking type,
 * use counts for test and production, its segment's identity and version, audit fields, and the
 * components and rules linked to it. It only declares accessors; values, defaults and checks
 * belong to implementations.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;
import java.util.List;

public interface ListableVariable {

	public int getSegmentFieldId();

	public void setSegmentFieldId( int segmentFieldId );

	public int getFieldStartingPos();

	public void setFieldStartingPos( int fieldStartingPox );

	public String getFieldBusinessName() ;

	public void setFieldBusinessName( String fieldBusinessName );

	public String getDesc();

	public void setDesc( String desc );

	public String getMaskingType();

	public void setMaskingType( String maskingType );

	/**
	 * Use counts come both as this String and as the separate int test and production counts
	 * below, and the interface sets no rule tying them together.
	 */
	public String getUseCounts();

	public void setUseCounts( String newValue );

	public String getTypeInfo();

	public void setTypeInfo( String newValue );

	public int getTestUseCount() ;

	public void setTestUseCount( int newValue ) ;

	public int getProdUseCount();

	public void setProdUseCount( int newValue ) ;

	public int getFieldLength();

	public void setFieldLength( int fieldLength ) ;

	public String getFieldName();

	public void setFieldName( String fieldName );

	public String getVariableType() ;

	public void setVariableType( String newValue ) ;

	public int getSegmentId() ;

	public void setSegmentId( int segmentId ) ;

	public String getSegmentAcronym() ;

	public void setSegmentAcronym( String segmentAcronym ) ;

	public String getSegmentDesc();

	public void setSegmentDesc( String segmentDesc );

	public String getSegmentIdVersion();

	public void setSegmentIdVersion( String version ) ;

	public int getLstUpdtNbr() ;

	public void setLstUpdtNbr( int lstUpdtNbr ) ;

	public Date getLstUpdtTimestamp() ;

	public void setLstUpdtTimestamp( Date lstUpdtTimestamp ) ;

	public String getLstUpdtUser() ;

	public void setLstUpdtUser( String lstUpdtUser ) ;

	public Date getCreateTimestamp() ;

	public void setCreateTimestamp( Date createTimestamp ) ;

	public String getCreateUser();

	public void setCreateUser( String createUser );

	public List<Component> getComponents();

	public void setComponents( List<Component> components );

	@SuppressWarnings("rawtypes")
	public List getRules();

	public void setRules( List rules );

	public String getExposedForModeling() ;

	public void setExposedForModeling( String exposedForModeling ) ;

	/**
	 * Read-only here: no setter is declared, unlike the String exposedForModeling value above,
	 * which has one.
	 */
	public boolean getCandidateForModeling() ;

}

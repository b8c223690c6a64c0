package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;
import java.util.List;

/**
 * Objects that implement this interface can be displayed in listings of variables.
 * Originally this included Fields and Literals (runtime contants).
 */
public interface ListableVariable {
    
    /** Gets the segment_field_id value for this ListableVariable.
     * 
     * @return segmentFieldId Note: for Literals (and other sourceless elements)
     * this will be -1.
     */
    int getSegmentFieldId();

    /** Sets the segment_field_id value for this ListableVariable.
     * 
     * @param segmentFieldId Note: for Literals (and other sourceless elements)
     * this will set/be -1.
     */
    void setSegmentFieldId(int segmentFieldId);

    /** Gets the  field_starting_pos value for this ListableVariable.
     * 
     * @return fieldStartingPos
     */
    int getFieldStartingPos();

    /** Sets the  field_starting_pos value for this ListableVariable.
     * 
     * @param fieldStartingPos
     */
    void setFieldStartingPos(int fieldStartingPos);

    /** Gets the  field_desc value for this ListableVariable.
     * 
     * @return fieldDesc
     */
    String getFieldBusinessName();

    /** Sets the app_field_desc value for this ListableVariable.
     * 
     * @param fieldBusinessName
     */
    void setFieldBusinessName(String fieldBusinessName);

    /** Gets the  field_desc value for this ListableVariable.
     * 
     * @return desc
     */
    String getDesc();

    /** Sets the app_field_desc value for this ListableVariable.
     * 
     * @param desc
     */
    void setDesc(String desc);

    
    /**
     * Use counts appear both as this String and as the separate test and production int counts
     * below. This interface does not tie them together.
     */
    String getUseCounts() ;
    void setUseCounts(String useCounts) ;
    
    String getTypeInfo() ;
    void setTypeInfo(String desc) ;
    
    int getTestUseCount() ;
    void setTestUseCount(int useCnt) ;
    
    int getProdUseCount() ;
    void setProdUseCount(int useCnt) ;
    
    /** Gets the  field_length value for this ListableVariable.
     * 
     * @return fieldLength
     */
    int getFieldLength();

    /** Sets the  field_length value for this ListableVariable.
     * 
     * @param fieldLength
     */
    void setFieldLength(int fieldLength);

    /** Gets the  field_name value for this ListableVariable.
     * 
     * @return fieldName
     */
    String getFieldName();

    /** Sets the field_name value for this ListableVariable.
     * 
     * @param fieldName
     */
    void setFieldName(String fieldName);

    /** Gets the  field_type value for this ListableVariable.
     * 
     * @return variableType
     */
    String getVariableType();

    /** Sets the  field_type value for this ListableVariable.
     * 
     * @param fieldType
     */
    void setVariableType(String fieldType);

    /** Gets the segment id for this ListableVariable.
     * 
     * @return segmentId Note: for Literals (and other sourceless elements)
     * this will be -1.
     */
    int getSegmentId();

    /** Sets the segment id for this ListableVariable.
     * 
     * @param segmentId Note: for Literals (and other sourceless elements)
     * this will set/be -1.
     */
    void setSegmentId(int segmentId);

    /** Gets the segment_acronym value for this ListableVariable.
     * 
     * @return segmentAcronym
     */
    String getSegmentAcronym();

    /** Sets the segment_acronym value for this ListableVariable.
     * 
     * @param segmentAcronym
     */
    void setSegmentAcronym(String segmentAcronym);

    /** Gets the segment_desc value for this ListableVariable.
     * 
     * @return segmentDesc
     */
    String getSegmentDesc();

    /** Sets the segment_desc value for this ListableVariable.
     * 
     * @param segmentDesc
     */
    void setSegmentDesc(String segmentDesc);


    /** Gets the segment_id_version, which is formed from the segment id and its last update number value for this ListableVariable.
     * 
     * @return segmentIdVersion
     */
    String getSegmentIdVersion();

    /** Sets the segment_id_version, which is formed from the segment id and its last update number value for this ListableVariable.
     * 
     * @param segmentIdVersion
     */
    void setSegmentIdVersion(String segmentIdVersion);
    
    /** Gets the lst_updt_nbr value for this ListableVariable.
     * 
     * @return lstUpdtNbr Note: for Literals (and other sourceless elements)
     * this will be -1.
     */
    int getLstUpdtNbr();

    /** Sets the lst_updt_nbr id for this ListableVariable.
     * 
     * @param lstUpdtNbr Note: for Literals (and other sourceless elements)
     * this will set/be -1.
     */
    void setLstUpdtNbr(int lstUpdtNbr);

    /**
     * Audit fields for the row: who created it and when, and who last updated it and when. They
     * sit beside the lst_updt_nbr number above.
     */
    Date getLstUpdtTimestamp();
    void setLstUpdtTimestamp(Date ts);
    
    String getLstUpdtUser();
    void setLstUpdtUser(String u);
    
    Date getCreateTimestamp();
    void setCreateTimestamp(Date ts);
    
    String getCreateUser();
    void setCreateUser(String u);
    
    public boolean isExposedForReporting();
    public void setExposedForReporting(boolean isExposedForReporting);
    
    /**
     * Components are typed, while rules below are a raw List, so callers cast rule elements
     * themselves.
     */
    public List<Component> getComponents() ;
    public void setComponents(List<Component> components) ;
    
    public List getRules() ;
    public void setRules(List rules) ;
    
    /**
     * Modeling exposure is a String, unlike the boolean reporting flag above, so it is not limited
     * to two states.
     */
    public String getExposedForModeling() ;
    public void setExposedForModeling(String modelingStat) ;
    
    /**
     * Only a getter is declared, so this value is read-only through this interface.
     */
    public boolean getCandidateForModeling() ;
    	
}

package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;
import java.util.List;

/**
 * This is a readonly interface used by all variable classes that are to
 * be displayed in the Variable Browser.
 *  
 */
public interface ListableVariable {
		

    /**
     * Uses primitive int, so there is no null value for "unset". The starting position below is an
     * Integer and can be null.
     */
    int getSegmentFieldId();

    void setSegmentFieldId(int segmentFieldId);

    /**
     * @return Returns the fieldStartingPos.
     */
    Integer getFieldStartingPos();
    
    /**
     * @param newPos The starting position to set.
     */
    void setFieldStartingPos(Integer newPos);
    
    /**
     * @return Returns the fieldBusinessName.
     */
    String getFieldBusinessName();
    
    /**
     * @param fieldBusinessName The fieldBusinessName to set.
     */
    void setFieldBusinessName(String fieldBusinessName);
    
    /**
     * @return Returns the desc.
     */
    String getDesc();

    void setDesc(String desc);

    /**
     * @return Returns the maskingType.
     */
    String getMaskingType();

    void setMaskingType(String maskingType);

    /**
     * @return Returns a description of the use of this object.
     */
    String getUseCounts();

    /**
     * Sets a description of the use of this object.
     */
    void setUseCounts(String theUses);

    /**
     * Used by data driven forms when displaying a field of this component
     * to determine the type of field to display.
     * @return
     */
    String getTypeInfo();

    void setTypeInfo(String typeInfo);
    
    /**
     * Used to dynamically compute uses for flex view
     * @return
     */
    int getTestUseCount();
    /**
     * Test and production use counts are kept separately, each with its own getter and setter.
     */
    void setTestUseCount(int testUseCount);
    
    int getProdUseCount();
    void setProdUseCount(int prodUseCount);

    int getFieldLength();

    void setFieldLength(int fieldLength);
    
    String getFieldName();

    void setFieldName(String fieldName);
    
    ////////////////////
    /// Getters that are used when editing a rule list through an Ext Grid.
        /*
         * The scheme used is to define getters and setters here, that map to any values that the implementors might want
         * to add.
         */
    /**
     * Get one of the varios VT_PREDICT_* variable type values.
     * @return
     */
    String getVariableType();

    /**
     * Set one of the varios VT_PREDICT_* variable type values.
     */
    void setVariableType(String theVT);

    int getSegmentId();
    void setSegmentId(int segmentId);
    String getSegmentAcronym();
    void setSegmentAcronym(String acronym);

    String getSegmentDesc();
    void setSegmentDesc(String desc);

    String getSegmentIdVersion();
    void setSegmentIdVersion(String version);

    int getLstUpdtNbr();
    void setLstUpdtNbr(int lstUpdtNbr);

    Date getLstUpdtTimestamp();
    void setLstUpdtTimestamp(Date updt);

    String getLstUpdtUser();
    void setLstUpdtUser(String user);

    Date getCreateTimestamp();
    void setCreateTimestamp(Date create);

    String getCreateUser();
    void setCreateUser(String createBy);

    /**
     * Components are typed, but the rules list below is a raw List with no declared element type,
     * so callers must cast its elements.
     */
    List<Component> getComponents();
    void setComponents(List<Component> components);

    List getRules();
    void setRules(List rules);
}

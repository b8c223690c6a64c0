package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;

/**
 * The Class FieldDefinition.
 * 
 */

public class FieldDefinition implements Serializable {

	/**
	 * Fixed so that instances serialized earlier still deserialize. Changing it breaks that.
	 */
	private static final long serialVersionUID = -3053643952248768390L;
	/**
	 * These values are compared against the data type with equals, so a match must be exact and
	 * case-sensitive.
	 */
	public static final String FIELD_DATA_TYPE_CHAR = "Character";
    public static final String FIELD_DATA_TYPE_NUMERIC = "Numeric";
    public static final String FIELD_DATA_TYPE_CURRENCY = "Currency";
    public static final String FIELD_DATA_TYPE_DATE = "Date";
    public static final String FIELD_DATA_TYPE_TIME = "Time";
    public static final String FIELD_DATA_TYPE_DATETIME = "DateTime";
    
    /** The _id. */
    private long _id = -99L;

    /** The _segment id. */
    private long _segmentId = -99L;

    /** The _name. */
    private String _name = "";

    /** The _desc. */
    private String _desc = "";

    /** The _label. */
    private String _label = "";
    
    /** The _xml name. */
    private String _xmlName = "";
    
    /** The _masking type. */
    private String _maskingType = "";

    /** The _label desc. */
    private String _labelDesc = "";

    /** The _comp type desc. */
    private String _compTypeDesc = "";

    /** The _data pop enabled. */
    private boolean _dataPopEnabled = false;

    /** The _data pop attr value. */
    private String _dataPopAttrValue = "";

    /** The _data pop parent variable. */
    private String _dataPopParentVariable = "";

    /** The _data pop variable. */
    private String _dataPopVariable = "";

    /** The _permanent selected. */
    private boolean _permanentSelected = false;

    /** The _all tab enabled. */
    private boolean _allTabEnabled = false;

    /** The _alignment. */
    private String _alignment = "";

    /** The _data type. */
    private String _dataType = "";
    
    /** The _dbms type. */
    private String _dbmsType = "";
    
    /** The _selected. */
    private boolean _selected = false;

    /** The _order. */
    private int _order = 0;

    /** The _version. */
    private int _version = -1;

    /** The _last update user. */
    private String _lastUpdateUser = "";

    /** The _grid template id. */
    private long _gridTemplateId = -99L;

    /** The _account type id. */
    private long _accountTypeId = -99L;

    /** The _trans activity id. */
    private long _transActivityId = -99L;

    /** The _grid config version. */
    private int _gridConfigVersion = -1;

    /** The _grid config last update user. */
    private String _gridConfigLastUpdateUser = "";

    /** The _trans activity acronym. */
    private String _transActivityAcronym = "";

    /**
     * Gets the _id.
     * 
     * @return the _id
     */
    public long getId() {
	// -99 until set, like the segment, grid template, account type and transaction activity ids.
	return _id;
    }

    /**
     * Sets the _id.
     * 
     * @param id
     *            the _id to set
     */
    public void setId(long id) {
	_id = id;
    }

    /**
     * Gets the segment id.
     *
     * @return the segment id
     */
    public long getSegmentId() {
		return _segmentId;
	}

	/**
	 * Sets the segment id.
	 *
	 * @param segmentId the new segment id
	 */
	public void setSegmentId(long segmentId) {
		_segmentId = segmentId;
	}

	/**
	 * Gets the field name
	 * 
	 * @return the _name
	 */
    public String getName() {
	return _name;
    }

    /**
     * Sets the field name
     * 
     * @param fieldName the field name to set
     */
    public void setName(String fieldName) {
	_name = fieldName;
    }

    /**
     * Gets the field description
     * 
     * @return the _desc
     */
    public String getDesc() {
	return _desc;
    }

    /**
     * Sets the field description
     * 
     * @param fieldDesc the field desc to set
     */
    public void setDesc(String fieldDesc) {
	_desc = fieldDesc;
    }

     /**
     * Gets the field label
     * 
     * @return the _label
     */
    public String getLabel() {
	return _label;
    }

    /**
     * Sets the field label
     * 
     * @param fieldLabel the field label to set
     */
    public void setLabel(String fieldLabel) {
	_label = fieldLabel;
    }

     /**
     * Gets the field label description
     * 
     * @return the _labelDesc
     */
    public String getLabelDesc() {
	return _labelDesc;
    }

    /**
     *  Sets the field label description
     * 
     * @param fieldLabelDesc the field label desc to set
     */
    public void setLabelDesc(String fieldLabelDesc) {
	_labelDesc = fieldLabelDesc;
    }

    /**
     * Gets the comp type desc.
     *
     * @return the comp type desc
     */
    public String getCompTypeDesc() {
        return _compTypeDesc;
    }

    /**
     * Sets the comp type desc.
     *
     * @param compTypeDesc the new comp type desc
     */
    public void setCompTypeDesc(String compTypeDesc) {
        _compTypeDesc = compTypeDesc;
    }

    /**
     * Checks if is data pop enabled.
     *
     * @return true, if is data pop enabled
     */
    public boolean isDataPopEnabled() {
        return _dataPopEnabled;
    }

    /**
     * Sets the data pop enabled.
     *
     * @param dataPopEnabled the new data pop enabled
     */
    public void setDataPopEnabled(boolean dataPopEnabled) {
        _dataPopEnabled = dataPopEnabled;
    }

    /**
     * Gets the data pop attr value.
     *
     * @return the data pop attr value
     */
    public String getDataPopAttrValue() {
        return _dataPopAttrValue;
    }

    /**
     * Sets the data pop attr value.
     *
     * @param dataPopAttrValue the new data pop attr value
     */
    public void setDataPopAttrValue(String dataPopAttrValue) {
        // The raw value is stored first, even when null. A null value leaves both derived
        // variables at their previous values.
        _dataPopAttrValue = dataPopAttrValue;        
        if (_dataPopAttrValue != null) {
            // By default the whole trimmed value becomes the variable, and the parent variable is
            // not touched.
            _dataPopVariable = dataPopAttrValue.trim();
            String[] vars = StringUtil.split(dataPopAttrValue, ',');
            // Only an exactly two-part value sets both. For example, if "ACCT, NAME" splits into
            // two parts, the parent becomes "ACCT" and the variable becomes "NAME". A value with
            // any other part count keeps the whole trimmed string as the variable, and the earlier
            // parent value stays.
            if (vars.length == 2) {                
                _dataPopParentVariable = vars[0].trim();
                _dataPopVariable = vars[1].trim();
            }
        }
    }

    /**
     * Checks if is permanent selected.
     *
     * @return true, if is permanent selected
     */
    public boolean isPermanentSelected() {
        return _permanentSelected;
    }

    /**
     * Sets the permanent selected.
     *
     * @param permanentSelected the new permanent selected
     */
    public void setPermanentSelected(boolean permanentSelected) {
        _permanentSelected = permanentSelected;
    }

    /**
     * Checks if is all tab enabled.
     *
     * @return true, if is all tab enabled
     */
    public boolean isAllTabEnabled() {
        return _allTabEnabled;
    }

    /**
     * Sets the all tab enabled.
     *
     * @param allTabEnabled the new all tab enabled
     */
    public void setAllTabEnabled(boolean allTabEnabled) {
        _allTabEnabled = allTabEnabled;
    }      

    /**
     * Gets the alignment.
     *
     * @return the alignment
     */
    public String getAlignment() {
        return _alignment;
    }

    /**
     * Sets the alignment.
     *
     * @param alignment the new alignment
     */
    public void setAlignment(String alignment) {
        _alignment = alignment;
    }

    /**
     * Gets the data type
     * 
     * @return the _dataType
     */
    public String getDataType() {
	return _dataType;
    }

    /**
     * Sets the data type
     * 
     * @param dataType  the data type to set
     */
    public void setDataType(String dataType) {
	_dataType = dataType;
    }

    /**
     * Gets the order
     * 
     * @return the _order
     */
    public int getOrder() {
	return _order;
    }

    /**
     * Sets the order
     * 
     * @param order the order to set
     */
    public void setOrder(int order) {
	_order = order;
    }

    /**
     * Checks if is selected.
     *
     * @return true, if is selected
     */
    public boolean isSelected() {
	return _selected;
    }

    /**
     * Sets the _selected.
     * 
     * @param selected
     *            the _selected to set
     */
    public void setSelected(boolean selected) {
	_selected = selected;
    }

    /**
     * Gets the _version.
     * 
     * @return the _version
     */
    public int getVersion() {
	// -1 until set, like the grid config version.
	return _version;
    }

    /**
     * Sets the _version.
     * 
     * @param version
     *            the _version to set
     */
    public void setVersion(int version) {
	_version = version;
    }

    /**
     * Gets the _last update user.
     * 
     * @return the _lastUpdateUser
     */
    public String getLastUpdateUser() {
	return _lastUpdateUser;
    }

    /**
     * Sets the _last update user.
     * 
     * @param lastUpdateUser
     *            the _lastUpdateUser to set
     */
    public void setLastUpdateUser(String lastUpdateUser) {
	_lastUpdateUser = lastUpdateUser;
    }

    /**
     * Gets the grid template id.
     *
     * @return the grid template id
     */
    public long getGridTemplateId() {
	return _gridTemplateId;
    }

    /**
     * Sets the grid template id.
     *
     * @param gridTemplateId the new grid template id
     */
    public void setGridTemplateId(long gridTemplateId) {
	_gridTemplateId = gridTemplateId;
    }

    /**
     * Gets the account type id.
     *
     * @return the account type id
     */
    public long getAccountTypeId() {
	return _accountTypeId;
    }

    /**
     * Sets the account type id.
     *
     * @param accountTypeId the new account type id
     */
    public void setAccountTypeId(long accountTypeId) {
	_accountTypeId = accountTypeId;
    }

    /**
     * Gets the trans activity id.
     *
     * @return the trans activity id
     */
    public long getTransActivityId() {
	return _transActivityId;
    }

    /**
     * Sets the trans activity id.
     *
     * @param transActivityId the new trans activity id
     */
    public void setTransActivityId(long transActivityId) {
	_transActivityId = transActivityId;
    }

    /**
     * Gets the grid config version.
     *
     * @return the grid config version
     */
    public int getGridConfigVersion() {
	return _gridConfigVersion;
    }

    /**
     * Sets the grid config version.
     *
     * @param gridConfigVersion the new grid config version
     */
    public void setGridConfigVersion(int gridConfigVersion) {
	_gridConfigVersion = gridConfigVersion;
    }

    /**
     * Gets the grid config last update user.
     *
     * @return the grid config last update user
     */
    public String getGridConfigLastUpdateUser() {
	return _gridConfigLastUpdateUser;
    }

    /**
     * Sets the grid config last update user.
     *
     * @param gridConfigLastUpdateUser the new grid config last update user
     */
    public void setGridConfigLastUpdateUser(String gridConfigLastUpdateUser) {
	_gridConfigLastUpdateUser = gridConfigLastUpdateUser;
    }

    /**
     * Gets the trans activity acronym.
     *
     * @return the trans activity acronym
     */
    public String getTransActivityAcronym() {
	return _transActivityAcronym;
    }

    /**
     * Sets the trans activity acronym.
     *
     * @param transActivityAcronym the new trans activity acronym
     */
    public void setTransActivityAcronym(String transActivityAcronym) {
	_transActivityAcronym = transActivityAcronym;
    }

    /**
     * Gets the data pop variable.
     *
     * @return the data pop variable
     */
    public String getDataPopVariable() {        
        // There is no setter for this value. It changes only through setDataPopAttrValue and
        // starts as an empty string.
        return _dataPopVariable;
    }

    /**
     * Gets the data pop parent variable.
     *
     * @return the data pop parent variable
     */
    public String getDataPopParentVariable() {
        // Keeps its last value when a later setDataPopAttrValue call yields other than two parts.
        return _dataPopParentVariable;
    }

    /**
     * Gets the _xml name.
     *
     * @return the _xmlName
     */
    public String getXmlName() {
        return _xmlName;
    }

    /**
     * Sets the _xml name.
     *
     * @param xmlName the _xmlName to set
     */
    public void setXmlName(String xmlName) {
        _xmlName = xmlName;
    }

    /**
     * Gets the _masking type.
     *
     * @return the _maskingType
     */
    public String getMaskingType() {
        return _maskingType;
    }

    /**
     * Sets the _masking type.
     *
     * @param maskingType the _maskingType to set
     */
    public void setMaskingType(String maskingType) {
        _maskingType = maskingType;
    }

    /**
     * Gets the _dbms type.
     *
     * @return the _dbmsType
     */
    public String getDbmsType() {
        return _dbmsType;
    }

    /**
     * Sets the _dbms type.
     *
     * @param dbmsType the _dbmsType to set
     */
    public void setDbmsType(String dbmsType) {
        _dbmsType = dbmsType;
    }
    
    /**
     * Checks if is _data type date.
     *
     * @return true, if is _data type date
     */
    public boolean isDataTypeDate() {
        // False when the data type is null or differs in case, such as "date".
        return FIELD_DATA_TYPE_DATE.equals(_dataType);
    }
    
    /**
     * Checks if is _data type time.
     *
     * @return true, if is _data type time
     */
    public boolean isDataTypeTime() {
        // Exact match only, so "DateTime" does not count as a time type here.
        return FIELD_DATA_TYPE_TIME.equals(_dataType);
    }
}

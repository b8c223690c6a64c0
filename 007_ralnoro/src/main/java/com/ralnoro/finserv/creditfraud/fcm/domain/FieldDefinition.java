/*
 * Serializable bean holding one field's settings: identity, display labels, data type, grid
 * placement, tenant and build range. Most members are plain getters and setters.
 * setDataPopAttrValue is the only way to fill the two data-pop variables, since neither has its
 * own setter. The remaining methods compute answers from stored state: whether the field belongs
 * to a build, whether its data type is a date or time, and which name to show. A null tenant id
 * marks a stock field, which changes both the unique name and the practical name.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;
import java.util.Date;

public class FieldDefinition implements Serializable{

	private static final long serialVersionUID = -3053643952248768390L;
	/**
	 * Data type names compared against _dataType by the isDataType methods; only the date and time
	 * constants are checked there.
	 */
	public static final String FIELD_DATA_TYPE_CHAR = "Character";
	public static final String FIELD_DATA_TYPE_NUMERIC = "Numeric";
	public static final String FIELD_DATA_TYPE_CURRENCY = "Currency";
	public static final String FIELD_DATA_TYPE_DATE = "Date";
	public static final String FIELD_DATA_TYPE_TIME = "Time";
	public static final String FIELD_DATA_TYPE_DATETIME = "DateTime";
	/**
	 * Id-like fields start at -99 and versions at -1 until a setter replaces them.
	 */
	private long _id=-99;	
	private long _segmentId=-99;	
	private String _name="";
	private String _desc="";
	private String _label="";
    private String _xmlName="";
	private String _maskingType="";	
	private String _labelDesc="";
	private boolean _dataPopEnabled=false;
	private String _dataPopAttrValue="";	
	private String _dataPopParentVariable="";	
	private String _dataPopVariable="";
	private boolean _permanentSelected=false;
	private boolean _allTabEnabled=false;
	private String _alignment="";
	private String _dataType="";
	private String _dbmsType="";
	private boolean _selected=false;
	private int _order=0;
	private int _version=-1;
	private String _lastUpdateUser="";
	private long _gridTemplateId=-99;
	private long _accountTypeId=-99;
	private long _transActivityId=-99;
	private int _gridConfigVersion=-1;
	private String _gridConfigLastUpdateUser="";
	private String _transActivityAcronym="";
	
	/**
	 * The boxed fields below have no defaults and stay null until set; a null tenant id makes the
	 * field a stock field.
	 */
	private Long _tenantOrgNodeId;
	private Integer _fieldStartingPostion;
	private Integer _fieldLength;
	private Integer _beginBuildId;
	private Integer _endBuildId;
	private Date _createTimestamp;
	private Date _lastUpdateTimestamp;
	private String _segmentAcronym;	
	private String _businessName;	
	
	public long getId() 
	{
		return _id;
	}
	public void setId(long id) 
	{
		this._id = id;
	}	
	public long getSegmentId() {
		return _segmentId;
	}
	public void setSegmentId(long segmentId) {
		this._segmentId = segmentId;
	}
	public String getName() {
		return _name;
	}
	public void setName(String fieldName) {
		this._name = fieldName;
	}
	public String getDesc() {
		return _desc;
	}
	public void setDesc(String fieldDesc) {
		this._desc = fieldDesc;
	}
	public String getLabel() {
		return _label;
	}
	public void setLabel(String fieldLabel) {
		this._label = fieldLabel;
	}
	
	
	public String getLabelDesc() {
		return _labelDesc;
	}
	public void setLabelDesc(String fieldLabelDesc) {
		this._labelDesc = fieldLabelDesc;
	}
	public boolean isDataPopEnabled() {
		return _dataPopEnabled;
	}
	public void setDataPopEnabled(boolean dataPopEnabled) {
		this._dataPopEnabled = dataPopEnabled;
	}
	public String getDataPopAttrValue() {
		return _dataPopAttrValue;
	}
	/**
	 * Stores the raw value, then derives the data-pop variables from it. If the value splits on
	 * commas into exactly two parts, the trimmed first part becomes the parent variable and the
	 * trimmed second part the variable. For any other count, the variable is the whole trimmed
	 * value. A null argument leaves both variables unchanged.
	 */
	public void setDataPopAttrValue(String dataPopAttrValue) {
		this._dataPopAttrValue = dataPopAttrValue;		
		if(_dataPopAttrValue !=null){
			// Default for the single-name case; it is overwritten below when the split yields a
			// parent and child pair.
			_dataPopVariable=dataPopAttrValue.trim(); //always make variable same as attrValue in case it is not specified as comma separated string
		
			String[] vars = StringUtil.split(_dataPopAttrValue, ',');
			if(vars.length ==2){
				_dataPopParentVariable = vars[0].trim();
				_dataPopVariable = vars[1].trim();
			}
		}		
	}
	public boolean isPermanentSelected() {
		return _permanentSelected;
	}
	public void setPermanentSelected(boolean permanentSelected) {
		this._permanentSelected = permanentSelected;
	}
	public boolean isAllTabEnabled() {
		return _allTabEnabled;
	}
	public void setAllTabEnabled(boolean allTabEnabled) {
		this._allTabEnabled = allTabEnabled;
	}
	public String getAlignment() {
		return _alignment;
	}
	public void setAlignment(String alignment) {
		this._alignment = alignment;
	}
	public String getDataType() {
		return _dataType;
	}
	public void setDataType(String dataType) {
		this._dataType = dataType;
	}
	public int getOrder() {
		return _order;
	}
	public void setOrder(int order) {
		this._order = order;
	}
	public boolean isSelected() {
		return _selected;
	}
	public void setSelected(boolean selected) {
		this._selected = selected;
	}
	public int getVersion() {
		return _version;
	}
	public void setVersion(int version) {
		this._version = version;
	}
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}
	public void setLastUpdateUser(String lastUpdateUser) {
		this._lastUpdateUser = lastUpdateUser;
	}
	public long getGridTemplateId() {
		return _gridTemplateId;
	}
	public void setGridTemplateId(long gridTemplateId) {
		this._gridTemplateId = gridTemplateId;
	}
	public long getAccountTypeId() {
		return _accountTypeId;
	}
	public void setAccountTypeId(long accountTypeId) {
		this._accountTypeId = accountTypeId;
	}
	public long getTransActivityId() {
		return _transActivityId;
	}
	public void setTransActivityId(long transActivityId) {
		this._transActivityId = transActivityId;
	}
	public int getGridConfigVersion() {
		return _gridConfigVersion;
	}
	public void setGridConfigVersion(int gridConfigVersion) {
		this._gridConfigVersion = gridConfigVersion;
	}
	public String getGridConfigLastUpdateUser() {
		return _gridConfigLastUpdateUser;
	}
	public void setGridConfigLastUpdateUser(String gridConfigLastUpdateUser) {
		this._gridConfigLastUpdateUser = gridConfigLastUpdateUser;
	}
	public String getTransActivityAcronym() {
		return _transActivityAcronym;
	}
	public void setTransActivityAcronym(String transActivityAcronym) {
		this._transActivityAcronym = transActivityAcronym;
	}
	/**
	 * No setter; set only through setDataPopAttrValue.
	 */
	public String getDataPopVariable() {
		return _dataPopVariable;
	}
	/**
	 * @return the dataPopParentVariable
	 */
	public String getDataPopParentVariable() {
		return _dataPopParentVariable;
	}
	public String getXmlName() {
		return _xmlName;
	}
	public void setXmlName(String xmlName) {
		this._xmlName = xmlName;
	}
	public String getMaskingType() {
		return _maskingType;
	}
	public void setMaskingType(String maskingType) {
		this._maskingType = maskingType;
	}
	public String getDbmsType() {
		return _dbmsType;
	}
	public void setDbmsType(String dbmsType) {
		this._dbmsType = dbmsType;
	}
	
	public Integer getBeginBuildId() {
		return _beginBuildId;
	}
	public void setBeginBuildId(Integer id) {
		this._beginBuildId = id;
	}
	public Integer getEndBuildId() {
		return _endBuildId;
	}
	public void setEndBuildId(Integer id) {
		this._endBuildId = id;
	}
	
	public Long getTenantOrgNodeId() {
		return _tenantOrgNodeId;
	}
	public void setTenantOrgNodeId(Long tenantOrgNodeId) {
		this._tenantOrgNodeId = tenantOrgNodeId;
	}
	
	public Integer getFieldStartingPostion() {
		return _fieldStartingPostion;
	}
	public void setFieldStartingPostion(Integer fieldStartingPostion) {
		this._fieldStartingPostion = fieldStartingPostion;
	}
	
	public Integer getFieldLength() {
		return _fieldLength;
	}
	public void setFieldLength(Integer fieldLength) {
		this._fieldLength = fieldLength;
	}
	
	public Date getCreateTimestamp() {
		return _createTimestamp;
	}
	public void setCreateTimestamp(Date createTimestamp) {
		this._createTimestamp = createTimestamp;
	}
	public Date getLastUpdateTimestamp() {
		return _lastUpdateTimestamp;
	}
	public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
		this._lastUpdateTimestamp = lastUpdateTimestamp;
	}
	public String getSegmentAcronym() {
		return _segmentAcronym;
	}
	public void setSegmentAcronym(String segmentAcronym) {
		this._segmentAcronym = segmentAcronym;
	}
	public String getBusinessName() {
		return _businessName;
	}
	public void setBusinessName(String businessName) {
		this._businessName = businessName;
	}	
	/**
	 * Both bounds are inclusive, and a null end means there is no upper bound. A null begin always
	 * gives false. Example: begin 5 and end null with build 7 gives true; begin 5 and end 6 with
	 * build 7 gives false.
	 */
	public boolean isInBuild(int buildId){
		return 	_beginBuildId!=null 
				&& _beginBuildId<=buildId
		 		&& (_endBuildId==null||_endBuildId>=buildId);
	}
	
	/**
	 * Calling equals on the constant makes a null _dataType give false instead of throwing.
	 */
	public boolean isDataTypeDate(){
		return FIELD_DATA_TYPE_DATE.equals(this._dataType);
	}
	
	public boolean isDataTypeTime(){
		return FIELD_DATA_TYPE_TIME.equals(this._dataType);
	}
	
	/**
	 * Stock means there is no tenant org node id at all; any non-null value, including -1, counts
	 * as tenant-specific.
	 */
	public boolean isStockField(){
		return  _tenantOrgNodeId == null; 	
	}
	
	/**
	 * A tenant-specific field can share its name with others, so the id is appended. Example: name
	 * "AMT" with id 42 gives "AMT_42"; a stock field returns plain "AMT".
	 */
	public String getUniqueName(){		
		return isStockField()?_name: _name+"_"+_id;
	}
	
	/**
	 * For tenant-specific fields this returns the business name, which is null unless
	 * setBusinessName was called.
	 */
	public String getPracticalName(){		
		return isStockField()?_name: _businessName;
	}
}

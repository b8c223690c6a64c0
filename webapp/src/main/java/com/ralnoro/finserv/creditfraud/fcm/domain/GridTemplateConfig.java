/*
 * Serializable bean for one grid template configuration row. It links a template, account type,
 * transaction activity and grid field, with separate selected flags and sort orders at the
 * account, activity and field levels. It also holds header text, alignment and a data-pop flag.
 * Setters only store values, except that alignment is trimmed. The one derived answer, whether the
 * row is a flex segment field, comes from the tenant org node id.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;

public class GridTemplateConfig implements Serializable{

	private static final long serialVersionUID = -7496785189127113279L;
	
	/**
	 * Id fields default to -99 and the version to -1 until assigned.
	 */
	private long _gridTemplateId=-99;
	private long _accountTypeId=-99;
	private long _transActivityId=-99;
	private long _gridFieldId=-99;
	private int _version=-1;
	private String _lastUpdateUser="";
	private boolean _accountSelected=false;
	private int _accountOrder=0;
	private boolean _activitySelected=false;
	private int _activityOrder=0;
	private boolean _fieldSelected=false;
	private int _fieldOrder=0;	
	private String _gridFieldHeader="";
	private String _gridFieldHeaderDesc="";
	private String _fieldAlignment="";
	private boolean _dataPopEnabledInd=false;
	
	/**
	 * Left null unless set; isFlexSegmentField treats both null and -1 as not tenant-specific.
	 */
	private Long _tenantOrgNodeId;
	
	
	
	public Long getTenantOrgNodeId() {
		return _tenantOrgNodeId;
	}
	public void setTenantOrgNodeId(Long tenantOrgNodeId) {
		this._tenantOrgNodeId = tenantOrgNodeId;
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
	public long getGridFieldId() {
		return _gridFieldId;
	}
	public void setGridFieldId(long fieldId) {
		this._gridFieldId = fieldId;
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
	public void setLastUpdateUser(String updateUser) {
		this._lastUpdateUser = updateUser;
	}
	public boolean isAccountSelected() {
		return _accountSelected;
	}
	public void setAccountSelected(boolean selected) {
		this._accountSelected = selected;
	}
	public int getAccountOrder() {
		return _accountOrder;
	}
	public void setAccountOrder(int order) {
		this._accountOrder = order;
	}
	public boolean isActivitySelected() {
		return _activitySelected;
	}
	public void setActivitySelected(boolean selected) {
		this._activitySelected = selected;
	}
	public int getActivityOrder() {
		return _activityOrder;
	}
	public void setActivityOrder(int activityOrder) {
		this._activityOrder = activityOrder;
	}
	public boolean isFieldSelected() {
		return _fieldSelected;
	}
	public void setFieldSelected(boolean fieldSelected) {
		this._fieldSelected = fieldSelected;
	}
	public int getFieldOrder() {
		return _fieldOrder;
	}
	public void setFieldOrder(int fieldOrder) {
		this._fieldOrder = fieldOrder;
	}	
	public String getGridFieldHeader() {
		return _gridFieldHeader;
	}
	public void setGridFieldHeader(String gridFieldHeader) {
		this._gridFieldHeader = gridFieldHeader;
	}
	public String getGridFieldHeaderDesc() {
		return _gridFieldHeaderDesc;
	}
	public void setGridFieldHeaderDesc(String gridFieldHeaderDesc) {
		this._gridFieldHeaderDesc = gridFieldHeaderDesc;
	}
	public String getFieldAlignment() {
		return _fieldAlignment;
	}
	/**
	 * Trims before storing, so the argument must not be null or a NullPointerException is thrown.
	 */
	public void setFieldAlignment(String fieldAlignment) {
		this._fieldAlignment = fieldAlignment.trim();
	}
	public boolean isDataPopEnabledInd() {
		return _dataPopEnabledInd;
	}
	public void setDataPopEnabledInd(boolean dataPopEnabledInd) {
		this._dataPopEnabledInd = dataPopEnabledInd;
	}
	/**
	 * True only for a tenant id that is present and not -1, so null and -1 both give false. This
	 * differs from FieldDefinition.isStockField, which checks only for null: a tenant id of -1 is
	 * not stock there, yet is not flex here. The Long is unboxed for the -1L comparison, so this
	 * compares values, not references.
	 */
	public boolean isFlexSegmentField() {
		return  this._tenantOrgNodeId != null && this._tenantOrgNodeId != -1L; 	
	}
}

package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Transaction activity type. The four-character acronym also supplies the account and activity
 * type codes.
 */
public class TransactionActivityType implements Serializable{
	private static final long serialVersionUID = 4611865274212789381L;
	private long _id;
	private String _name;
	private String _acronym;
	private String _accountType;
	private String _activityType;
	private String _description;
	private String _sorTableName;
	private boolean _selected;
	private int _order;

	private int _version;
	private String _lastUpdateUser;
	
	private long _gridTemplateId;
	private long _accountTypeId;
	private int _gridConfigVersion;
	private String _gridConfigLastUpdateUser;
	
	/**
	 * These lists are transient: null after deserialization and until set.
	 */
	private transient List<FieldDefinition> _selectedFieldDefinitions;
	private transient List<FieldDefinition> _unSelectedFieldDefinitions;
	private transient List<String> _supportedFieldNamesFromAllTab;
	private transient List<SegmentDescription> _segmentDescriptions;
	
	private String _fieldPropagationPolicy;

	/**
	 * All three propagation flags start false.
	 */
	private boolean _propagateFieldEdits;
	private boolean _propagateFieldSelections;
	private boolean _propagateFieldDeselections;
	
	public static final class SegmentDescription {
		long _id;
		String _acronym;
		String _description;
		
		public long getId() {
			return _id;
		}
		
		public void setId(long id) {
			this._id = id;
		}
		
		public String getDescription() {
			return _description;
		}
		
		public void setDescription(String description) {
			this._description = description;
		}
		
		public String getAcronym() {
			return _acronym;
		}
		
		public void setAcronym(String acronym) {
			this._acronym = acronym;
		}
	}
	
	/**
	 * List of EntityType objects supported by this transaction activity type.
	 */
	private List<EntityType> _supportedAlertTypes;

	/**
	 * Constructor
	 */
	public TransactionActivityType() {
		// -99 marks an unsaved type. The account type and grid template ids use the same marker.
		this._id = -99L;
		
		this._name = "";
		
		this._acronym = "";
		
		this._description = "";
		
		this._sorTableName = "";
		
		this._selected = false;
		
		this._order = 0;
		
		this._version = -1;
		this._lastUpdateUser = "";
		
		this._accountTypeId = -99L;
		this._gridTemplateId = -99L;
		this._gridConfigVersion = -1;
		this._gridConfigLastUpdateUser = "";
		
		// Default field propagation policy for a new instance.
		this._fieldPropagationPolicy = "TXN_ACTIVITY";
	}

	public long getId() {
		return _id;
	}
	public void setId(long id) {
		this._id = id;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		this._name = name;
	}
	public String getAcronym() {
		return _acronym;
	}
	public void setAcronym(String acronym) {
		this._acronym = acronym;
		// Only a four-character acronym is split: "ABCD" gives account type "AB" and activity type
		// "CD". Any other length, or null, leaves both previous values unchanged.
		if(acronym!=null && acronym.length()==4)
		{
			_accountType = acronym.substring(0, 2);
			_activityType = acronym.substring(2, 4);
		}
	}
	public String getDescription() {
		return _description;
	}
	public void setDescription(String description) {
		this._description = description;
	}
	public String getSorTableName() {
		return _sorTableName;
	}
	public void setSorTableName(String sorTableName) {
		this._sorTableName = sorTableName;
	}
	public boolean isSelected() {
		return _selected;
	}
	public void setSelected(boolean selected) {
		this._selected = selected;
	}
	public int getOrder() {
		return _order;
	}
	public void setOrder(int order) {
		this._order = order;
	}
	
	public int getVersion()
	{
		return _version;
	}
	
	/**
	 * @param version
	 * 		Number containing incremental change version 
	 */
	public void setVersion(int version)
	{
		this._version = version;
	}
	
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}
	
	public void setLastUpdateUser(String lastUpdateUser) {
		this._lastUpdateUser = lastUpdateUser;
	}
	
	/**
	 * get grid template id
	 */
	public long getGridTemplateId()
	{
		return _gridTemplateId;
	}
	
	public void setGridTemplateId(long gridTemplateId)
	{
		this._gridTemplateId = gridTemplateId;
	}
	
	/**
	 * get account type id
	 */
	public long getAccountTypeId()
	{
		return _accountTypeId;
	}
	
	public void setAccountTypeId(long accountTypeId)
	{
		this._accountTypeId = accountTypeId;
	}
	
	public int getGridConfigVersion()
	{
		return _gridConfigVersion;
	}
	
	public void setGridConfigVersion(int gridConfigVersion)
	{
		this._gridConfigVersion = gridConfigVersion;
	}
	
	public String getGridConfigLastUpdateUser()
	{
		return _gridConfigLastUpdateUser;
	}
	
	public void setGridConfigLastUpdateUser(String gridConfigLastUpdateUser)
	{
		this._gridConfigLastUpdateUser = gridConfigLastUpdateUser;
	}
	
	public List<FieldDefinition> getSelectedFieldDefinitions()
	{
		return _selectedFieldDefinitions;
	}
	
	public void setSelectedFieldDefinitions(List<FieldDefinition> selectedFieldDefinitions)
	{
		this._selectedFieldDefinitions = selectedFieldDefinitions;
	}

	public List<FieldDefinition> getUnSelectedFieldDefinitions()
	{
		return _unSelectedFieldDefinitions;
	}
	
	public void setUnSelectedFieldDefinitions(List<FieldDefinition> unSelectedFieldDefinitions)
	{
		this._unSelectedFieldDefinitions = unSelectedFieldDefinitions;
	}
	
	/**
	 * identifies if the txn acronym is 'ALL'
	 */
	public boolean isAllTransactionActivityType() {
		// Null-safe: a null acronym gives false.
		return "ALL".equals(_acronym);
	}
	
	/**
	 * identifies if the txn acronym starts with 'NA'
	 */
	public boolean isNoAccountTransactions() {
		// Throws NullPointerException if the acronym was set to null. The constructor's "" gives
		// false.
		return (_acronym.startsWith("NA"));
	}
	
	@Override
	public String toString() {
		// Dumps every declared field by reflection, including the static serialVersionUID.
		StringBuffer sb = new StringBuffer(3000);
		// getClass() is the runtime class. For a subclass these are the subclass's fields, and
		// private ones cannot be read from here.
		Field[] fields = this.getClass().getDeclaredFields();
		sb.append("\nTransaction Type-------------------------------------------------\r\n");
		int nFieldNotAccessible = 0;
		for (int i=0; i<fields.length; i++) {
			try {
				sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
			}
			catch (IllegalArgumentException e) {
			}
			catch (IllegalAccessException e) {
				sb.append("<field not accessible>\r\n");
				nFieldNotAccessible++;
			}
		}
		// When no field could be read, the whole dump is replaced by the proxy message. A class
		// with zero declared fields also lands here, since 0 equals 0.
		if (nFieldNotAccessible == fields.length) {
			sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
		}
		return (sb.toString());
	}

	/**
	 * @return the _accountType
	 */
	public String getAccountType() {
		return _accountType;
	}

	/**
	 * @return the _activityType
	 */
	public String getActivityType() {
		return _activityType;
	}

	public void setFieldPropagationPolicy( String fieldPropagationPolicy ) {
		this._fieldPropagationPolicy = fieldPropagationPolicy;
	}
	
	public String getFieldPropagationPolicy() {
		return _fieldPropagationPolicy;
	}

	public List<SegmentDescription> getSegmentDescriptions() {
		return _segmentDescriptions;
	}

	public void setSegmentDescriptions( List<SegmentDescription> segmentDescriptions ) {
		this._segmentDescriptions = segmentDescriptions;
	}

	public boolean isPropagateFieldEdits() {
		return _propagateFieldEdits;
	}
	
	public void setPropagateFieldEdits( boolean propagateFieldEdits ) {
		this._propagateFieldEdits = propagateFieldEdits;
	}
	
	public boolean isPropagateFieldSelections() {
		return _propagateFieldSelections;
	}
	
	public void setPropagateFieldSelections( boolean propagateFieldSelections ) {
		this._propagateFieldSelections = propagateFieldSelections;
	}	
	
	public boolean isPropagateFieldDeselections() {
		return _propagateFieldDeselections;
	}
	
	public void setPropagateFieldDeselections( boolean propagateFieldDeselections ) {
		this._propagateFieldDeselections = propagateFieldDeselections;
	}	
	
	public void setSupportedFieldNamesFromAllTab( List<String> supportedFieldNames ) {
		this._supportedFieldNamesFromAllTab = supportedFieldNames;
	}

	public List<String> getSupportedFieldNamesFromAllTab() {
		return _supportedFieldNamesFromAllTab;
	}
	
	public boolean isAllTabFieldSupported( String fieldName ) {
		// Without a supported-field list, no field counts as supported.
		if ( getSupportedFieldNamesFromAllTab() != null ) {
			return getSupportedFieldNamesFromAllTab().contains( fieldName );
		}
		else {
			return false;
		}
	}
	
	public List<EntityType> getSupportedAlertTypes() {
		return _supportedAlertTypes;
	}

	public void setSupportedAlertTypes( List<EntityType> supportedAlertTypes ) {
		this._supportedAlertTypes = supportedAlertTypes;
	}
}

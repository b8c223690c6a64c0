/*
 * Carries the settings of one transaction activity type: its identity and display values, version
 * stamps for the type and for its grid configuration, the field-definition and segment lists, and
 * field propagation flags. setAcronym is the only way the account type and activity type codes get
 * filled in, and two predicates classify the type by its acronym. The lists are transient, so
 * serialization carries only the scalar state. toString dumps every declared field by reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class TransactionActivityType  implements Serializable {

	private static final long serialVersionUID = 4611865274212789381L;
	
	/**
	 * Numeric defaults (-99 for ids, -1 for versions) are what the getters return until a setter
	 * runs; most strings start empty, not null, so callers can read them without a null check.
	 */
	private long _id = -99L;
	private String _name = "";
	private String _acronym = "";
	/**
	 * These two have no setters; they stay null until setAcronym receives a four-character
	 * acronym.
	 */
	private String _accountType;
	private String _activityType;
	private String _description = "";
	private String _sorTableName = "";
	private boolean _selected = false;
	private int _order = 0;
	private int _version = -1;
	private String _lastUpdateUser = "";
	private long _gridTemplateId = -99L;
	private long _accountTypeId = -99L;
	private int _gridConfigVersion = -1;
	private String _gridConfigLastUpdateUser = "";
	
	/**
	 * Transient, so these lists are not serialized and come back null after deserialization; they
	 * must be set again before use.
	 */
	private transient List<FieldDefinition> _selectedFieldDefinitions;
	private transient List<FieldDefinition> _unSelectedFieldDefinitions;
	private transient List<SegmentDescription> _segmentDescriptions;
	
	/**
	 * Stays at "TXN_ACTIVITY" unless setFieldPropagationPolicy replaces it.
	 */
	private String _fieldPropagationPolicy = "TXN_ACTIVITY";
	private boolean _propagateFieldEdits;
	private boolean _propagateFieldSelections;
	private boolean _propagateFieldDeselections;
	
	public long getId(){
		return _id;
	}
	public void setId(long id) {
		_id = id;
	}
	public String getName() {
		return _name;
	}
	public void setName(String n) {
		_name = n;
	}
	//2-char account type + 2-char activity type
	public String getAcronym() {
		return _acronym;
	}
	public void setAcronym(String acronym) {
		//set account type and activity type from acronym string
		_acronym = acronym;
		// For example, "CCPU" yields account type "CC" and activity type "PU".
		if (acronym != null && acronym.length() == 4) {
			_accountType = acronym.substring(0, 2);
			_activityType = acronym.substring(2, 4);
		}
	}
	public String getDescription() {
		return _description;
	}
	public void setDescription(String desc) {
		_description = desc;
	}
	public String getSorTableName() {
		return _sorTableName;
	}
	public void setSorTableName(String _oltpTableName) {
		this._sorTableName = _oltpTableName;
	}
	public boolean isSelected() {
		return _selected;
	}
	public void setSelected(boolean selected) {
		_selected = selected;
	}
	public int getOrder() {
		return _order;
	}
	public void setOrder(int sortOrder) {
		_order = sortOrder;
	}
	public int getVersion() {
		return _version;
	}
	public void setVersion(int version) {
		_version = version;
	}
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}
	public void setLastUpdateUser(String lastUpdateUser) {
		_lastUpdateUser = lastUpdateUser;
	}
	public long getGridTemplateId() {
		return _gridTemplateId;
	}
	public void setGridTemplateId(long gridTemplateId) {
		_gridTemplateId = gridTemplateId;
	}
	public long getAccountTypeId() {
		return _accountTypeId;
	}
	public void setAccountTypeId(long accountTypeId) {
		_accountTypeId = accountTypeId;
	}
	public int getGridConfigVersion() {
		return _gridConfigVersion;
	}
	public void setGridConfigVersion(int version) {
		_gridConfigVersion = version;
	}
	public String getGridConfigLastUpdateUser() {
		return _gridConfigLastUpdateUser;
	}
	public void setGridConfigLastUpdateUser(String lastUpdateUser) {
		_gridConfigLastUpdateUser = lastUpdateUser;
	}
	public List<FieldDefinition> getSelectedFieldDefinitions() {
		return _selectedFieldDefinitions;
	}
	public void setSelectedFieldDefinitions(List<FieldDefinition> returnFieldDefinitions) {
		_selectedFieldDefinitions = returnFieldDefinitions;
	}
	public List<FieldDefinition> getUnSelectedFieldDefinitions() {
		return _unSelectedFieldDefinitions;
	}
	public void setUnSelectedFieldDefinitions(List<FieldDefinition> fieldDefinitionList) {
		_unSelectedFieldDefinitions = fieldDefinitionList;
	}
	//note: all transaction activity types = "ALL"
	public boolean isAllTransactionActivityType() {
		// Matches exactly and case-sensitively; "all" or a null acronym gives false.
		return "ALL".equals(_acronym);
	}
	//note: no account transactions = "NA**"
	public boolean isNoAccountTransactions() {
		// Any acronym starting with "NA", including "NA" alone, counts; null gives false.
		return _acronym != null && _acronym.startsWith("NA");
	}
	@Override
	public String toString()	{
		// getDeclaredFields also returns the static serialVersionUID and the transient lists, so
		// both appear in the output. Private fields are readable here because the reflective
		// access comes from this same class.
		Field[] fields = this.getClass().getDeclaredFields();

		// Now loop through and write out the values to the string.
		StringBuffer sb = new StringBuffer(3000);

		sb.append("\nTransaction Type-------------------------------------------------\r\n");
		for (int i = 0; i < fields.length; i++)	{
			try {
				// Unlike Member.toString, null values are written too, shown as "null", one field
				// per line.
				sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
			} catch (IllegalArgumentException e) {
				// A failed read is printed and skipped, so the loop still goes on to the remaining
				// fields.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}		
		
		return sb.toString();
	}
	public String getAccountType() {
		return _accountType;
	}
	public String getActivityType() {
		return _activityType;
	}
	public void setFieldPropagationPolicy(String fieldPropagationPolicy) {
		_fieldPropagationPolicy = fieldPropagationPolicy;
	}
	public String getFieldPropagationPolicy() {
		return _fieldPropagationPolicy;
	}
	public List<SegmentDescription> getSegmentDescriptions() {
		return _segmentDescriptions;
	}
	public void setSegmentDescriptions(List<SegmentDescription> segmentDescriptions) {
		_segmentDescriptions = segmentDescriptions;
	}
	
	/**
	 * Fields are package-private and the class is not Serializable; it only travels inside the
	 * transient segment list.
	 */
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
	 * The three propagation flags default to false and change only through their setters.
	 */
	public boolean isPropagateFieldEdits() {
		return _propagateFieldEdits;
	}
	public void setPropagateFieldEdits(boolean propagateFieldEdits) {
		_propagateFieldEdits = propagateFieldEdits;
	}
	public boolean isPropagateFieldSelections() {
		return _propagateFieldSelections;
	}
	public void setPropagateFieldSelections(boolean propagateFieldSelections) {
		_propagateFieldSelections = propagateFieldSelections;
	}
	public boolean isPropagateFieldDeselections() {
		return _propagateFieldDeselections;
	}
	public void setPropagateFieldDeselections(boolean propagateFieldDeselections) {
		_propagateFieldDeselections = propagateFieldDeselections;
	}
}

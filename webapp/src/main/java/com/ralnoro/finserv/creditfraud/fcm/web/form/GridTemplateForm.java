/*
 * Holds one grid template's own settings plus three sets of per-item configurations: accounts,
 * transaction activities and grid fields. Each item is a GridTemplateConfig kept in a map keyed by
 * the id string from the request. The indexed setters look up or lazily create the config for that
 * id and set one attribute on it, so several setters sharing an id build a single config. The list
 * getters stamp the form-level template id onto every config before returning them, and for fields
 * also the account type and activity ids. Those form-level values must therefore be set before the
 * getters run.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionForm;

/**
 * Collects grid template settings and the per-account, per-activity and
 * per-field configurations submitted by the form.
 */
public class GridTemplateForm extends ActionForm {
	private static final long serialVersionUID = 5646947712492742518L;

	/**
	 * -99 is the value left in place when the request supplies no id or version.
	 */
	private long id = -99;
	private int version = -99;

	private String name;
	private String type;
	private String description;
	/**
	 * Stays TXN_ACTIVITY unless the request sets another policy.
	 */
	private String fieldPropagationPolicy = "TXN_ACTIVITY";
	private boolean propagateFieldEdits;
	private boolean propagateFieldSelections;
	private boolean propagateFieldDeselections;
	
	/**
	 * These three ids are copied onto configs by the list getters and remain -99 if never set.
	 */
	private long gridTemplateId = -99;
	private long accountTypeId = -99;
	private long activityTypeId = -99;	
		
	/**
	 * Keyed by the field id string; one config per distinct id, built up across setter calls.
	 */
	private Map<String, GridTemplateConfig> gridFields = new HashMap<String, GridTemplateConfig>();	

	private Map<String, GridTemplateConfig> activityConfigs = new HashMap<String, GridTemplateConfig>();
	private Map<String, GridTemplateConfig> gridAccounts = new HashMap<String, GridTemplateConfig>();	
	
	/**
	 * Both remain 0 when not set; no config in this class receives them.
	 */
	private short lookBackDays;
	private short historyDays;

	/**
	 * Returns the existing config for accountID, or creates and stores one whose account type id
	 * is parsed from the key. A non-numeric key makes Long.parseLong throw NumberFormatException
	 * before anything is stored.
	 */
	private GridTemplateConfig getGridTemplateConfigByAccountID(String accountID) { 
		GridTemplateConfig account = gridAccounts.get(accountID);
		if (account == null) {
			account = new GridTemplateConfig();
			account.setAccountTypeId(Long.parseLong(accountID));
			gridAccounts.put(accountID, account);
		}
		return account;
	}

	public void setGridAccountOrder(String accountID, Integer idx) {
		getGridTemplateConfigByAccountID(accountID).setAccountOrder(idx);
	}

	public void setGridAccountSelected(String accountID, Boolean flag) {
		getGridTemplateConfigByAccountID(accountID).setAccountSelected(flag);
	}
	
	public void setGridAccountVersion(String accountID, Integer version) {
		getGridTemplateConfigByAccountID(accountID).setVersion(version);
	}
	
	/**
	 * Same lazy lookup for activities, storing the parsed key as the transaction activity id.
	 */
	private GridTemplateConfig getActivityConfig(String activityID) { 
		GridTemplateConfig activityConfig = activityConfigs.get(activityID);
		if (activityConfig == null) {
			activityConfig = new GridTemplateConfig();
			activityConfig.setTransActivityId(Long.parseLong(activityID));
			activityConfigs.put(activityID, activityConfig);
		}
		return activityConfig;
	}
	
	public void setActivityOrder(String activityID, Integer idx) {
		getActivityConfig(activityID).setActivityOrder(idx);
	}

	public void setActivitySelected(String activityID, Boolean flag) {
		getActivityConfig(activityID).setActivitySelected(flag);
	}
	
	public void setActivityVersion(String activityID, Integer version) {
		getActivityConfig(activityID).setVersion(version);
	}	

	/**
	 * Stores the account type on the activity config itself; getActivityConfigs leaves this value
	 * as set.
	 */
	public void setActivityAccountTypeId(String activityID, Long acctTypeID) {
		getActivityConfig(activityID).setAccountTypeId(acctTypeID);
	}			
	
	/**
	 * Same lazy lookup for fields; the account type and activity ids on these configs are later
	 * set again by getFieldConfigs.
	 */
	private GridTemplateConfig getGridTemplateConfigByFieldID(String fieldID) { 
		GridTemplateConfig field = gridFields.get(fieldID);
		if (field == null) {
			field = new GridTemplateConfig();
			field.setGridFieldId(Long.parseLong(fieldID));
			gridFields.put(fieldID, field);
		}
		return field;
	}

	public void setGridFieldDataPopEnabled(String fieldID, Boolean flag) {
		getGridTemplateConfigByFieldID(fieldID).setDataPopEnabledInd(flag);
	}
			
	public void setGridFieldAlignment(String fieldID, String alignment) {
		getGridTemplateConfigByFieldID(fieldID).setFieldAlignment(alignment);
	}

	public void setGridFieldOrder(String fieldID, Integer idx) {
		getGridTemplateConfigByFieldID(fieldID).setFieldOrder(idx);
	}

	public void setGridFieldSelected(String fieldID, Boolean flag) {
		getGridTemplateConfigByFieldID(fieldID).setFieldSelected(flag);
	}	
	
	public void setGridFieldVersion(String fieldID, Integer version) {
		getGridTemplateConfigByFieldID(fieldID).setVersion(version);
	}		
	
	public void setGridFieldLabel(String fieldID, String label) {
		getGridTemplateConfigByFieldID(fieldID).setGridFieldHeader(label);
	}
	
	public void setGridFieldLabelDesc(String fieldID, String labelDesc) {
		getGridTemplateConfigByFieldID(fieldID).setGridFieldHeaderDesc(labelDesc);
	}
	
	/**
	 * Changes the stored configs in place, so the template id stays on them after this call. List
	 * order follows the HashMap and is unspecified; the intended order is carried by each config's
	 * account order.
	 */
	public List<GridTemplateConfig> getGridTemplateConfigForAccounts() {
		List<GridTemplateConfig> fields = new ArrayList<GridTemplateConfig>();

		// assign the template id to each account config
		for (GridTemplateConfig gtc : gridAccounts.values()) {
			gtc.setGridTemplateId(gridTemplateId);
		}
		
		fields.addAll(gridAccounts.values());

		return fields;
	}
	
	public List<GridTemplateConfig> getFieldConfigs() {
		List<GridTemplateConfig> fields = new ArrayList<GridTemplateConfig>();

		// assign the template, account type and activity ids to each field config
		for (GridTemplateConfig gtc : gridFields.values()) {
			// Every field config gets the form-level account type and activity ids in place of any
			// earlier values; if those were never set, -99 is written.
			gtc.setGridTemplateId(gridTemplateId);
			gtc.setAccountTypeId(accountTypeId);
			gtc.setTransActivityId(activityTypeId);
		}		
		
		fields.addAll(gridFields.values());

		return fields;
	}

	/**
	 * Only the template id is stamped here; each activity keeps the account type given through
	 * setActivityAccountTypeId.
	 */
	public List<GridTemplateConfig> getActivityConfigs() {
		List<GridTemplateConfig> activities = new ArrayList<GridTemplateConfig>();

		// assign the template id to each activity config
		for (GridTemplateConfig gtc : activityConfigs.values()) {
			gtc.setGridTemplateId(gridTemplateId);
		}		
		
		activities.addAll(activityConfigs.values());

		return activities;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getGridTemplateId() {
		return gridTemplateId;
	}

	public void setGridTemplateId(long gridTemplateId) {
		this.gridTemplateId = gridTemplateId;
	}

	public long getAccountTypeId() {
		return accountTypeId;
	}

	public void setAccountTypeId(long accountTypeId) {
		this.accountTypeId = accountTypeId;
	}

	public long getActivityTypeId() {
		return activityTypeId;
	}

	public void setActivityTypeId(long activityTypeId) {
		this.activityTypeId = activityTypeId;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Type Info").append("\n");
		buf.append("Type Desc: " + getDescription()).append("\n");
		
		buf.append("Field Ids: ");		
		
		return buf.toString();
	}

	public String getFieldPropagationPolicy() {
		return fieldPropagationPolicy;
	}

	public void setFieldPropagationPolicy(String fieldPropagationPolicy) {
		this.fieldPropagationPolicy = fieldPropagationPolicy;
	}

	public boolean isPropagateFieldEdits() {
		return propagateFieldEdits;
	}

	public void setPropagateFieldEdits(boolean propagateFieldEdits) {
		this.propagateFieldEdits = propagateFieldEdits;
	}

	public boolean isPropagateFieldSelections() {
		return propagateFieldSelections;
	}

	public void setPropagateFieldSelections(boolean propagateFieldSelections) {
		this.propagateFieldSelections = propagateFieldSelections;
	}

	public boolean isPropagateFieldDeselections() {
		return propagateFieldDeselections;
	}

	public void setPropagateFieldDeselections(boolean propagateFieldDeselections) {
		this.propagateFieldDeselections = propagateFieldDeselections;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public short getLookBackDays() {
		return lookBackDays;
	}

	public void setLookBackDays(short days) {
		lookBackDays = days;
	}

	public short getHistoryDays() {
		return historyDays;
	}

	public void setHistoryDays(short days) {
		historyDays = days;
	}
}

/*
 * Holds a grid template's id, version, names, propagation settings, look-back and history day
 * counts, and three lists of GridTemplateConfig rows for accounts, activities and fields. The
 * numeric ids and the version start at -99 until a setter runs. getAccountConfigs,
 * getActivityConfigs and getFieldConfigs write this object's current ids onto each config in place
 * and return the same list. The ids should therefore be set before those methods are called, while
 * the plain list getters return the lists untouched.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.model;

import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GridTemplateDefinition implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = 5646947712492742518L;
	
	/**
	 * id, version and the three type ids start at -99 rather than Java's default 0. The config
	 * getters copy whatever value is present at call time, -99 included.
	 */
	private long id = -99;
	private int version = -99;
	private String name;
	private String type;
	private String description;
	
	/**
	 * The policy defaults to the string TXN_ACTIVITY, and the three propagate flags below default
	 * to false.
	 */
	private String fieldPropagationPolicy = "TXN_ACTIVITY";
	private boolean propagateFieldEdits;
	private boolean propagateFieldSelections;
	private boolean propagateFieldDeselections;

	private long gridTemplateId = -99;
	private long accountTypeId = -99;
	private long activityTypeId = -99;
	
	/**
	 * Both day counts are shorts that default to 0, so no value above 32767 can be held.
	 */
	private short lookBackDays;
	private short historyDays;
	
	/**
	 * Each list starts empty, so the config getters loop over nothing instead of failing. A null
	 * passed to a list setter makes the matching config getter throw NullPointerException when it
	 * loops.
	 */
	private List<GridTemplateConfig> gridAccounts = new ArrayList<GridTemplateConfig>();
	private List<GridTemplateConfig> gridActivities= new ArrayList<GridTemplateConfig>();
	private List<GridTemplateConfig> gridFields= new ArrayList<GridTemplateConfig>();
	
	public GridTemplateDefinition() 
	{
		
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
	
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() 
	{
		// The text holds the description and fixed labels only. No ids, flags or list contents are
		// written.
		StringBuffer buf = new StringBuffer();
		
		buf.append("Type Info").append("\n");
		buf.append("Type Desc: " + this.getDescription()).append("\n");
		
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
		this.lookBackDays = days;
	}

	public short getHistoryDays() {
		return historyDays;
	}

	public void setHistoryDays(short days) {
		this.historyDays = days;
	}
	
	
	public void setGridAccounts(List<GridTemplateConfig> gridAccounts) {
		this.gridAccounts = gridAccounts;
	}

	public void setGridActivities(List<GridTemplateConfig> gridActivities) {
		this.gridActivities = gridActivities;
	}
	
	public void setGridFields(List<GridTemplateConfig> gridFields) {
		this.gridFields = gridFields;
	}

	public List<GridTemplateConfig> getGridAccounts() {
		return gridAccounts;
	}



	public List<GridTemplateConfig> getGridActivities() {
		return gridActivities;
	}



	public List<GridTemplateConfig> getGridFields() {
		return gridFields;
	}

	/**
	 * Convenience method that sets the grid template id on each account config.
	 * 
	 * @return the account configs
	 */
	public List<GridTemplateConfig> getAccountConfigs() 
	{
		// Changes the shared GridTemplateConfig objects themselves. For example, after
		// setGridTemplateId(42) each account config gets 42; without that call each gets -99. The
		// list returned is the field itself, not a copy.
		for(GridTemplateConfig gtc : this.gridAccounts) 
		{
			gtc.setGridTemplateId(this.gridTemplateId);
		}
		return this.gridAccounts;
	}

	
	/**
	 * Convenience method that sets the grid template id on each activity config.
	 * 
	 * @return the activity configs
	 */
	public List<GridTemplateConfig> getActivityConfigs() 
	{
		// Same in-place stamping as for accounts, using only the grid template id.
		for(GridTemplateConfig gtc : this.gridActivities) 
		{
			gtc.setGridTemplateId(this.gridTemplateId);
		}
		return this.gridActivities;
	}

	/**
	 * Convenience method that sets the grid template, account type and activity ids on each field config.
	 * 
	 * @return the field configs
	 */
	public List<GridTemplateConfig> getFieldConfigs() 
	{
		for(GridTemplateConfig gtc : this.gridFields) 
		{
			gtc.setGridTemplateId(this.gridTemplateId);
			gtc.setAccountTypeId(this.accountTypeId);
			// Field configs also receive the account type id, and the activity type id goes into
			// their trans activity id.
			gtc.setTransActivityId(this.activityTypeId);
		}
		return this.gridFields;
	}

}

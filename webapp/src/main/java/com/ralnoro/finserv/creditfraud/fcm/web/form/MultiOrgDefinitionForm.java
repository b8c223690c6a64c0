/*
 * Carries the editable fields of one multi-org node as plain get/set pairs, with no checks,
 * defaults or derived values beyond Java's own. The setters may run in any order. The champion and
 * challenger model ids, the split field id and the percentage are stored as given, with no check
 * that the percentage lies between 0 and 100.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import org.apache.struts.action.ActionForm;

/**
 * Captures a multi-org node from the multi-org definition screen.
 */
public class MultiOrgDefinitionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * The only nullable field: an Integer reads null until set, while parentId, tenantMultiOrgId
	 * and the model ids read 0 and tranUseInd reads false.
	 */
	private Integer _id;
	private String _key;
	private String _name;
	private String _label;
	private int _parentId;
	private int _tenantMultiOrgId;
	/**
	 * Read through isTranUseInd, the boolean form of the getter.
	 */
	private boolean _tranUseInd;
	private int _challengerPercentage;
	private long _challengerModelId;
	private long _championModelId;
	private long _challengerSplitFieldId;
	private int _version;

	public Integer getId() {
		return _id;
	}

	public void setId(Integer value) {
		_id = value;
	}

	public String getKey() {
		return _key;
	}

	public void setKey(String value) {
		_key = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}

	public String getLabel() {
		return _label;
	}

	public void setLabel(String value) {
		_label = value;
	}

	public int getParentId() {
		return _parentId;
	}

	public void setParentId(int value) {
		_parentId = value;
	}

	public int getTenantMultiOrgId() {
		return _tenantMultiOrgId;
	}

	public void setTenantMultiOrgId(int value) {
		_tenantMultiOrgId = value;
	}

	public boolean isTranUseInd() {
		return _tranUseInd;
	}

	public void setTranUseInd(boolean value) {
		_tranUseInd = value;
	}

	public int getChallengerPercentage() {
		return _challengerPercentage;
	}

	public void setChallengerPercentage(int value) {
		_challengerPercentage = value;
	}

	public long getChallengerModelId() {
		return _challengerModelId;
	}

	public void setChallengerModelId(long value) {
		_challengerModelId = value;
	}

	public long getChampionModelId() {
		return _championModelId;
	}

	public void setChampionModelId(long value) {
		_championModelId = value;
	}

	public long getChallengerSplitFieldId() {
		return _challengerSplitFieldId;
	}

	public void setChallengerSplitFieldId(long value) {
		_challengerSplitFieldId = value;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int value) {
		_version = value;
	}

}

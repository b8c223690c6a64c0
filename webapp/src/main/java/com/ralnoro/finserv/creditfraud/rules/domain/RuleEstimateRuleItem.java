package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

/**
 * A rule selected for an estimate, as listed on the estimate report: identity, version, name,
 * description, workflow state and the alert type of the rule.
 */
public class RuleEstimateRuleItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer baseRuleId;
	private Integer version;
	private String name;
	private String description;
	private String workflowState;
	private String alertTypeCode;

	public Integer getBaseRuleId() {
		return baseRuleId;
	}

	public void setBaseRuleId(Integer baseRuleId) {
		this.baseRuleId = baseRuleId;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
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

	public String getWorkflowState() {
		return workflowState;
	}

	public void setWorkflowState(String workflowState) {
		this.workflowState = workflowState;
	}

	public String getAlertTypeCode() {
		return alertTypeCode;
	}

	public void setAlertTypeCode(String alertTypeCode) {
		this.alertTypeCode = alertTypeCode;
	}
}

/*
 * Carries a list of rule ids together with a workflow detail for JSON transfer, with the detail
 * sent under the name "workflow" and a schema version fixed at 1.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RulesWorkflowDTO extends AnyDTO<Integer> {

	private static final long serialVersionUID = -7411610618638484436L;

	public RulesWorkflowDTO() {
		super();
	}

	/**
	 * Has no accessor; the annotation alone makes Jackson read and write it as "version".
	 */
	@JsonProperty("version")
	private int restSchemaVersion = 1;
	
	@JsonProperty("ruleIds")
	private Integer[] ruleIds;

	@JsonProperty("workflow")
	private WorkflowDetail detail;

	public Integer[] getRuleIds() {
		return ruleIds;
	}

	public void setRuleIds(Integer[] ruleIds) {
		this.ruleIds = ruleIds;
	}

	public WorkflowDetail getDetail() {
		return detail;
	}

	public void setDetail(WorkflowDetail detail) {
		this.detail = detail;
	}
}

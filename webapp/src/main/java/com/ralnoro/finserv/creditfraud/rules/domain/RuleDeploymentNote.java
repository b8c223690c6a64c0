/*
 * Extends the rule item note with a workflow state and a build id, and the constructor gives each
 * new instance the DEPLOYED system code.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * 
 * This class is used for deployment notes
 *
 */

public class RuleDeploymentNote extends RuleItemNoteImpl {
	
	private String workflowState;
	private Integer buildId;

	public RuleDeploymentNote() {
		super.setSystemCode(SystemNoteCodes.DEPLOYED.getCode());
	}

	public String getWorkflowState() {
		return workflowState;
	}

	public void setWorkflowState(String workflowState) {
		this.workflowState = workflowState;
	}

	public Integer getBuildId() {
		return buildId;
	}

	public void setBuildId(Integer buildId) {
		this.buildId = buildId;
	}

}

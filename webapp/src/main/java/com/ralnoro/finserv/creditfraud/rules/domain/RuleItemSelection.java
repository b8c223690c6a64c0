/*
 * Read-only view of a selected rule with its workflow state and ordering values.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public interface RuleItemSelection
{
	public Integer getId();

	public String getName();

	public Integer getBaseRuleId();
	
	public String getRuleTypeName();

	public String getWorkflowState();

	public Integer getRuleTypeExecutionOrder();

	public Integer getRuleWorkflowOrder();
}

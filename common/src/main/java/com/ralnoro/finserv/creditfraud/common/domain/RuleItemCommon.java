/*
 * Read-only view of a rule item's id, name, workflow state, node key, type and production flag.
 */
package com.ralnoro.finserv.creditfraud.common.domain;

public interface RuleItemCommon
{

  Integer getId();

  String getName();

  String getWorkflowState();

  String getMultiOrgNodeKey();

  String getRuleTypeName();

  boolean isProductionRule();
}

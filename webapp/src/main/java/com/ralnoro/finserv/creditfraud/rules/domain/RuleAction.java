/*
 * Declares rule actions as comparable objects that have an id, a category, a settable rule type
 * and an order.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * Base object for all rule actions
 * 
 */
public interface RuleAction extends Comparable<RuleAction> {
	public Integer getId();

	public RuleType getRuleType();

	public void setRuleType(RuleType ruleType);

	public RuleActionCategory getCategory();

	public int compareTo(RuleAction ruleAction);

	public int getOrder();
}

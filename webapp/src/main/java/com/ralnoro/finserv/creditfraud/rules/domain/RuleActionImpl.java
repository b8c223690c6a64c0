/*
 * Holds one rule action's id, code, category acronym, display order and owning rule type. The
 * category object is looked up from the acronym on each getCategory call. compareTo sorts by that
 * category and then by order, and toString prints only the code, so a list of actions prints as
 * its codes.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

/**
 * An action (macro) that rules of one rule type may call, grouped by category. Loaded from the
 * rule type's action list (statement getRuleTypeActions).
 */
public class RuleActionImpl implements RuleAction, Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private String code;
	private String categoryAcronym;
	/**
	 * Starts as FALSE, so isHighlightable returns non-null unless setHighlightable(null) is
	 * called.
	 */
	private Boolean highlightable = Boolean.FALSE;
	private int order;
	private RuleType ruleType;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Boolean isHighlightable() {
		return highlightable;
	}

	public void setHighlightable(Boolean highlightable) {
		this.highlightable = highlightable;
	}

	public RuleActionCategory getCategory() {
		// A null acronym gives a null category. Nothing is cached, so changing the acronym changes
		// the next result.
		return categoryAcronym == null ? null : RuleActionCategory.getInstance(categoryAcronym);
	}

	public String getCategoryAcronym() {
		return categoryAcronym;
	}

	public void setCategoryAcronym(String categoryAcronym) {
		this.categoryAcronym = categoryAcronym;
	}

	public RuleType getRuleType() {
		return ruleType;
	}

	public void setRuleType(RuleType ruleType) {
		this.ruleType = ruleType;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/** Orders by category first, then by the display order within the category. */
	public int compareTo(RuleAction ruleAction) {
		RuleActionCategory mine = getCategory();
		RuleActionCategory theirs = ruleAction.getCategory();
		// The category decides only when both actions have one and the two references differ. A
		// missing category on either side, or the same instance on both, falls through to the
		// order.
		if (mine != null && theirs != null && mine != theirs) {
			return mine.compareTo(theirs);
		}
		// Integer.compare cannot overflow as subtraction could; orders 2 and 5 give a negative
		// result, so 2 sorts first.
		return Integer.compare(getOrder(), ruleAction.getOrder());
	}

	public String toString() {
		return code;
	}
}

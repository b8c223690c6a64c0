package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

/**
 * Controlled list of rule action category codes and their counterpart names.
 * Codes must not have more than 3 characters. The intent is to use it for
 * calculating the rule number at the time a rule is created. We will use their
 * acronyms as part of the rule id. For example, "GEN_29" is the 29th rule of the
 * "GEN" category.
 * <p>
 * New rule actions can be added by adding a new entry in this class.
 * 
 */
public final class RuleActionCategory implements Serializable, Comparable {

	public static final RuleActionCategory GeneralActions = new RuleActionCategory("GEN", "General Actions");
	public static final RuleActionCategory AuthorizationActions = new RuleActionCategory("ARD", "Authorization Actions");
	public static final RuleActionCategory QueuingActions = new RuleActionCategory("QUE", "Queueing Actions");
	
	/**
	 * Array order sets both the compareTo order and the getInstance search order. A new category
	 * needs an entry here as well as its constant.
	 */
	public static final RuleActionCategory[] categories = new RuleActionCategory[] {
		GeneralActions,
		AuthorizationActions,
		QueuingActions
	};
	
	private String value; // 3 characters code
	private String name; // human readable name

	// private constructor to discourage object creation
	// (acronym must not exceed 3 characters)
	private RuleActionCategory(String acronym, String name) {
		this.value = acronym;
		this.name = name;
	}

	/**
	 * Get instance of category by acronymn.
	 * @param acronym
	 * @return the matching category, or null if none matches
	 */
	static public final RuleActionCategory getInstance(String acronym) {
		for (int ii = 0; ii<categories.length; ii++) {
			// The match ignores case. A null acronym throws NullPointerException from
			// compareToIgnoreCase. No match returns null.
			if (categories[ii].getAcronym().compareToIgnoreCase(acronym) == 0)
				return categories[ii];
		}
		return null;
	}

	static public final RuleActionCategory[] getAllCategories() {
		// The shared array itself is returned, so writing into it changes getInstance and
		// compareTo.
		return categories;
	}
	
	/**
	 * Get name. 
	 * @return the human readable name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the value/acronym.
	 * @return the acronym
	 */
	public String getAcronym() {
		return value;
	}
	
	/**
	 * Create comparison relative to the way things are declared (top of list to bottom of list). 
	 */
	public int compareTo(Object o) {
		// A non-category argument throws ClassCastException.
		RuleActionCategory category = (RuleActionCategory) o;
		
		int ii = -1;
		int jj = -1;
		
		for (ii = 0; ii < categories.length; ii++) {
			// Lookup is by identity. An instance not in the array, such as a deserialized copy,
			// gets index categories.length and sorts after all declared ones.
			if (categories[ii] == this)
				break;
		}
		
		for (jj = 0; jj < categories.length; jj++) {
			if (categories[jj] == category)
				break;
		}

		if (ii < jj) {
			return -1;
		} else if (ii > jj) {
			return 1;
		} else {
			return 0;
		}
		
	}
}

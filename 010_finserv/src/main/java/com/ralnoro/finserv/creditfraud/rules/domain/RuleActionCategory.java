/*
 * Models a fixed set of three rule action categories, each with a short acronym and a display
 * name, and creates them only through the private constructor. getInstance finds one by acronym,
 * ignoring case.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

/**
 * Fixed set of rule action categories, ordered by their position in categories.
 */
public final class RuleActionCategory implements Serializable, Comparable {
	
	public static final RuleActionCategory GeneralActions = new RuleActionCategory( "GEN", "General Actions" );
	public static final RuleActionCategory AuthorizationActions = new RuleActionCategory( "ARD", "Authorization Actions" );
	public static final RuleActionCategory QueuingActions = new RuleActionCategory( "QUE", "Queueing Actions" );

	public static final RuleActionCategory[] categories = {
		RuleActionCategory.GeneralActions,
		RuleActionCategory.AuthorizationActions,
		RuleActionCategory.QueuingActions
	};
	
	private String value;
	private String name;
	
	private RuleActionCategory(String value1,String name1) {
		this.value = value1;
		this.name = name1;
	}
	
	/**
	 * Returns null when no acronym matches. A null argument throws NullPointerException from
	 * compareToIgnoreCase.
	 */
	public static final RuleActionCategory getInstance(String value) {
		for(int ii=0;ii<categories.length;ii++) {
			if(categories[ii].getAcronym().compareToIgnoreCase(value)==0) {
				return categories[ii];
			}
		}
		return null;
	}
	
	public static final RuleActionCategory[] getAllCategories() {
		// Returns the shared array itself, not a copy.
		return RuleActionCategory.categories;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getAcronym() {
		return this.value;
	}
	
	@Override
	public int compareTo(Object o) {
		RuleActionCategory category = (RuleActionCategory)o;
		int ii = -1;
		int jj = -1;
		
		// Positions are found by reference identity, not by acronym. For example,
		// QueuingActions.compareTo(GeneralActions) gives ii=2 and jj=0, so it returns 1. An
		// argument not in the array leaves jj at 3.
		for(ii=0;ii<categories.length;ii++) {
			if(categories[ii]==this) {
				break;
			}
		}
		for(jj=0;jj<categories.length;jj++) {
			if(categories[jj]==category) {
				break;
			}
		}
		if(ii<jj) {
			return -1;
		} else if(ii>jj) {
			return 1;
		} else {
			return 0;
		}
	}
}

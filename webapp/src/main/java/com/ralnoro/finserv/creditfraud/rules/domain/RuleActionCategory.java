/*
 * Defines a closed set of three rule action categories, each with an acronym and a display name,
 * and the private constructor means no other instances are built here. getInstance resolves an
 * acronym without regard to case. compareTo orders categories by their position in the categories
 * array, so GEN sorts before ARD, which sorts before QUE. Equality and the hash code depend only
 * on the display name.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

/**
 *
 * 	Rule Action Categories.
 */
public final class RuleActionCategory implements Serializable, Comparable<RuleActionCategory> {
    private static final long serialVersionUID = 2670703182090560232L;

    // Defined categories for the rule actions
    public final static RuleActionCategory GeneralActions = new RuleActionCategory("GEN", "General Actions");
    public final static RuleActionCategory AuthorizationActions = new RuleActionCategory("ARD", "Authorization Actions");
    public final static RuleActionCategory QueuingActions = new RuleActionCategory("QUE", "Queueing Actions");
    
    /**
     * The array order is both the sort order used by compareTo and the search order used by
     * getInstance.
     */
    public final static RuleActionCategory categories[] = { GeneralActions, AuthorizationActions, QueuingActions };

    private String value = null;
    private String name = null;

    private RuleActionCategory(String acronym, String name) {
        this.value = acronym;
        this.name = name;
    }

    public static final RuleActionCategory getInstance(String acronym) {
        // Matches without regard to case, so que yields QueuingActions. An unknown acronym returns
        // null, and a null acronym throws from compareToIgnoreCase.
        for (int ii = 0; ii < RuleActionCategory.categories.length; ii++) {
            if (RuleActionCategory.categories[ii].getAcronym().compareToIgnoreCase(acronym) == 0)
                return RuleActionCategory.categories[ii];
        }
        return null;
    }

    public final static RuleActionCategory[] getAllCategories() {
        return RuleActionCategory.categories;
    }

    public String getName() {
        return this.name;
    }

    public String getAcronym() {
        return this.value;
    }

    public int compareTo(RuleActionCategory category) {
        int ii = -1, jj = -1;

        // Each loop stops at the matching index, or runs to categories.length when the object is
        // not in the array, for example a null argument, which then sorts after all three.
        for (ii = 0; ii < categories.length; ii++)
            if (categories[ii] == this) {
                break;
            }

        for (jj = 0; jj < categories.length; jj++)
            if (categories[jj] == category)
                break;

        if (ii < jj) {
            return -1;
        } else if (ii > jj) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        RuleActionCategory other = (RuleActionCategory) obj;
        if (this.name == null) {
            if (other.name != null)
                return false;
        } else if (!this.name.equals(other.name))
            return false;
        return true;
    }

}

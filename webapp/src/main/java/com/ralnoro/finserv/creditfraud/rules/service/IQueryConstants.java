/*
 * Declares one shared constant naming the getRuleComponents query for lookups by name.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

public interface IQueryConstants {

	/** a query */
    public static final String GET_RULE_COMPONENTS = "getRuleComponents";
}

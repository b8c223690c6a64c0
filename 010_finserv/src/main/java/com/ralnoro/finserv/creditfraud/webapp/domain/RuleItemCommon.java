package com.ralnoro.finserv.creditfraud.webapp.domain;

/**
 * <p>
 * This is the common interface for all rule related items in the system.
 * </p> 
 */
public interface RuleItemCommon {

	/**
	 * These read-only accessors are shared by every rule item, so callers can list or filter items
	 * without knowing the concrete type.
	 */
	Integer getId();
    String getName();
    String getWorkflowState();
    String getMultiOrgNodeKey();
    String getRuleTypeName();

    /**
     * <p>
     * This method identifies the rule as being associated with the production environment.
     * </p>
     * @return whether the rule is in the production environment
     */
    boolean isProductionRule();

}

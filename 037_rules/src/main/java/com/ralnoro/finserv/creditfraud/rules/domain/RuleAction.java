package com.ralnoro.finserv.creditfraud.rules.domain;

/** 
 * This interface allows a class to be identified as having general rule validity information.  
 *  
 */
public interface RuleAction {
    
    /**
     * This is the returned code that caller will pick up.  This is for 
     * management of the code used to identify action taken when the rule fires.
     * Note that some rules do not have an action.
     */
    Integer getId();
    
    /** Gets the rule type, a string that indicates what category the rule is belongs
     * to, account risk decision, authorization risk, etc.  All rules must have a rule 
     * type of some kind.
     * 
     * @return ruleType
     */
    RuleType getRuleType();
    
    /** Sets the rule type.
     * 
     * @param ruleType
     */
    void setRuleType(RuleType ruleType);

}

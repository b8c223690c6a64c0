package com.ralnoro.finserv.creditfraud.rules.domain;

/** 
 * This interface flags rules that depends on a basic threshold; i.e., velocity rules.  
 * Rules of this type have an extra set of attributes that this class is covering.  
 * 
 */
public interface RuleDependency {
    
    /**
     * This is a parent/dependent attribute link, thus, a rule that is based
     * on a threshold would have this attribute filled in while rules based on nothing,
     * or code that has something so La-dee-da, the rule author does not care which
     * rule it is dependent on has this field as 0.
     */
    Integer getBaseRuleId();

    /**
     * This is a key id for rules that are dependent on another rule/threshold.
     * 
     * @param baseRuleId
     */
    void setBaseRuleId(Integer baseRuleId);


}

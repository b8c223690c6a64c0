package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;

import java.util.Set;

/**
 * A single instance of this exception represents an instance of a mismatched dependency (between rule components
 * or between rules).
 */

public class MismatchedAttributeDependencyException extends ServiceException {

    private static final long serialVersionUID = 1L;
    
    /**
     * Enum that indicates the type of mismatched attribute dependency 
     */
    public enum Type { MULTI_ORG_TYPE, COMPONENTS_TYPE, RULE_ORDER_TYPE, RULE_ORDER_PRTY, RULE_TYPE_ORDER }
       
    /**
     * The dependee rule.
     */
    RuleItem ruleOfInterest;
    
    
    /**
     * The depender rule; the rule that is attempting to depend 
     * upon "ruleOfInterest" in terms of ordering. 
     */
    RuleItem ruleInTarget;
    
    
    /**
     * The type of dependency
     */
    Type type;
    
    
    /**
     * The component type that has misassigned dependencies.
     */
    String mismatchedComponentType;
    
    
    /**
     * The only values available for the components specified in {@link #mismatchedComponentType}
     * that will allow a match with the dependee rule.
     */
    Set<String> ruleOfInterestComponentValues;
    
    
    /**
     * The only values available for the components specified in {@link #mismatchedComponentType}
     * that will allow a match with the depender rule.
     */
    Set<String> ruleInTargetComponentValues;
    
    /**
     * Only the two rules and the type are set here; the component type and both value sets stay
     * null until their setters run.
     */
    public MismatchedAttributeDependencyException( RuleItem ruleOfInterest,
                                                RuleItem ruleInTarget,
                                                Type type ) {
        this.ruleOfInterest = ruleOfInterest;
        this.ruleInTarget = ruleInTarget;
        this.type = type;
    }


    /**
     * Getters use dependee and depender names while fields use ruleOfInterest and ruleInTarget:
     * dependee is ruleOfInterest, depender is ruleInTarget.
     */
    public RuleItem getDependeeRule() {
        return ruleOfInterest;
    }


    public void setRuleOfInterest( RuleItem ruleOfInterest ) {
        this.ruleOfInterest = ruleOfInterest;
    }


    public RuleItem getDependerRule() {
        return ruleInTarget;
    }


    public void setRuleInTarget( RuleItem ruleInTarget ) {
        this.ruleInTarget = ruleInTarget;
    }

    public Type getType() {
        return type;
    }
    
    public void setType( Type type ) {
        this.type = type;
    }
    
    public String getMismatchedComponentType() {
        return mismatchedComponentType;
    }

    public void setMismatchedComponentType( String mismatchedComponentType ) {
        this.mismatchedComponentType = mismatchedComponentType;
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    public Set<String> getRuleOfInterestComponentValues() {
        return ruleOfInterestComponentValues;
    }


    /**
     * Sets ruleOfInterestComponentValues, read back through getRuleOfInterestComponentValues.
     */
    public void setDependeeComponentValues( Set<String> ruleOfInterestComponentValues ) {
        this.ruleOfInterestComponentValues = ruleOfInterestComponentValues;
    }


    public Set<String> getRuleInTargetComponentValues() {
        return ruleInTargetComponentValues;
    }


    /**
     * Sets ruleInTargetComponentValues, read back through getRuleInTargetComponentValues.
     */
    public void setDependerComponentValues( Set<String> ruleInTargetComponentValues ) {
        this.ruleInTargetComponentValues = ruleInTargetComponentValues;
    }
    
}

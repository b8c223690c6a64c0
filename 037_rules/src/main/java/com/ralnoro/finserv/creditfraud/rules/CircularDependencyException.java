package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accumulates rules found in dependency cycles with their cycle lists; hasRules reports whether
 * any were added.
 */
public class CircularDependencyException extends ServiceException {

    
    /**
     * A List of rules whose circular dependencies "chains" 
     * have been detected; items are RuleItem objects.
     */
    List rules = null;
    
    
    /**
     * A Map keyed by their associated rules whose values are Lists
     * of circular dependencies; each List item is a collection
     * of rules related to one another that produces no logical order
     * of execution; items are RuleItem objects.
     */
    Map circularDependenciesByRule = null;
    
    
    /**
     * Default constructor
     */
    public CircularDependencyException() {
        super();
        rules = new ArrayList();
        circularDependenciesByRule = new HashMap();
    }
    
    
    /**
     * Adds a rule and its dependencies.
     * 
     * <b>There is no check to ensure the correct RuleItem was passed in to create the dependency.</b>
     * @param rule
     * @param dependencies
     */
    public void addRule( RuleItem rule, List dependencies ) {
        // The contains check keeps each rule listed once, in first-added order; a repeat call
        // replaces its dependency list.
        if( !rules.contains( rule ) ) rules.add( rule );
        circularDependenciesByRule.put( rule, dependencies );
    }
    
    
    /**
     * @return The list of rules 
     */
    public List getRules() 
    {
       // Returns the internal list itself, so caller changes affect this exception.
       return rules; 
    }
    
    
    /**
     * @param rule
     * @return The list of circular dependencies that involve the specified rule
     */
    public List getCircularDependencies( RuleItem rule )
    {
        // Returns null for a rule never added, and also when it was added with a null list.
        if( rules.contains( rule ) ) return (List) circularDependenciesByRule.get( rule );
        else return null;
    }
    
    
    /**
     * @return whether the rules collection is not empty
     */
    public boolean hasRules()
    {
        return rules.size() > 0;
    }

}

/*
 * Collects each rule found in a dependency cycle together with the dependency edges reported for
 * it. The thrower can add rules one by one and throw once hasRules is true, and the catcher can
 * walk getRules in insertion order and look up each rule's edges.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyEdge;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An exception that is thrown when a there is circular dependency detected.
 */
public class CircularDependencyException extends ServiceException {
    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = -9151772346156575727L;
    
    List<RuleItem> rules = null;
    Map<RuleItem, List<DependencyEdge>> circularDependenciesByRule = null;
    

    /**
     * Constructor.
     */
    public CircularDependencyException() {
        super();
        rules = new ArrayList<>();
        circularDependenciesByRule = new HashMap<>();
    }
    
    /**
     * A rule appears only once in the list even if it is added again, but a repeat call replaces
     * its stored edges with the newer list.
     */
    public void addRule(RuleItem rule, List<DependencyEdge> missingPriors) {
        if (!rules.contains(rule)) {
            rules.add(rule);
        }
        circularDependenciesByRule.put(rule,
                missingPriors);
    }
    
    public List<RuleItem> getRules() {
        return rules;
    }
    
    /**
     * Returns null for a rule that was never added.
     */
    public List<DependencyEdge> getCircularDependencies(RuleItem rule) {
        if (rules.contains(rule)) {
            return circularDependenciesByRule.get(rule);
        } else {
            return null;
        }
    }

    public boolean hasRules() {
        return !rules.isEmpty();
    }
}

/*
 * Collects rules that failed import validation together with the base rule ids of the missing
 * prior rules each one depends on. Callers add rules with addRule, check hasRules, and then let
 * getMessage build one localized line per rule from those rules and their missing priors.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This exception contains one or more rules (RuleItem) and a list
 * of the missing priors (base rule ids) for that rule.  It can be
 * thrown when trying to validate one or more rules for import and
 * one or more depended-on prior rules are missing.
 */
public class UnsatisfiedDependencyException extends ServiceException {

    private static final long serialVersionUID = -4245944513616288818L;

    /**
     * This class is the key that ResourceFactory uses to look up the OneRuleMissing and
     * ManyRulesMissing message templates.
     */
    private static final Class RF_CLASS = UnsatisfiedDependencyException.class;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Holds rules in the order they were first added, with no duplicates as judged by equals;
     * getMessage reports them in this order.
     */
    List<RuleItem> rules = null;
    Map<RuleItem,List<Integer>> missingPriorsByUnsatisfiedRule = null;


    public UnsatisfiedDependencyException() {
        rules = new ArrayList<RuleItem>();
        missingPriorsByUnsatisfiedRule = new HashMap<RuleItem,List<Integer>>();
    }

    /**
     * Adding a rule that is already present keeps its original place in the list but replaces its
     * earlier list of missing priors.
     */
    public void addRule(RuleItem rule, List<Integer> missingPriors) {
        if (!rules.contains(rule))
            rules.add(rule);
        missingPriorsByUnsatisfiedRule.put(rule, missingPriors);
    }

    public List<RuleItem> getRules() {
        return rules;
    }

    public List<Integer> getMissingPriors(RuleItem rule) {
        if (rules.contains(rule))
            return missingPriorsByUnsatisfiedRule.get(rule);
        // A rule that was never added gets a new empty list, not null.
        return new ArrayList<Integer>();
    }

    public boolean hasRules() {
        return !rules.isEmpty();
    }

    @Override
    public String getMessage() {

        StringBuffer formattedMessage = new StringBuffer();

        Iterator<RuleItem> it = rules.iterator();
        while (it.hasNext()) {
            RuleItem rule = it.next();

            // Assemble priors list:
            List<Integer> priors = getMissingPriors(rule);
            // Any count other than one picks the plural template, including zero.
            String whichMessage = (priors.size() == 1) ? "OneRuleMissing" : "ManyRulesMissing";

            StringBuffer priorIds = new StringBuffer();
            Iterator<Integer> it2 = priors.iterator();
            // Joins the ids with commas; for example, priors 12 and 40 become "12, 40".
            while (it2.hasNext()) {
                Integer baseRuleId = it2.next();
                priorIds.append(baseRuleId);
                if (it2.hasNext())
                    priorIds.append(", ");
            }

            formattedMessage.append(ResourceFactory.getFormattedString(RF_CLASS, whichMessage, new Object[]{
                priorIds, rule.getBaseRuleId().toString()
            }));
            // A separator is added only between rules, so there is none at the end, and an empty
            // rule list gives an empty string.
            if (it.hasNext())
                formattedMessage.append(LINE_SEPARATOR);
        }

        return formattedMessage.toString();
    }
}

/*
 * Holds the outcome of a workflow change request: the rules handled and each rule paired with the
 * rule that blocks it. Both lists start as the shared immutable Collections.EMPTY_LIST and are
 * replaced by an ArrayList on the first add, since adding to EMPTY_LIST throws
 * UnsupportedOperationException. The add methods are package-private, so only code in this package
 * fills a response.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkflowChangeResponseImpl implements WorkflowChangeResponse, Serializable
{
    /**
     * An inner class rather than a static one, so each pair also refers to its enclosing response.
     */
    private class BlockingItemImpl implements BlockingRule, Serializable
    {
        private RuleItem rule;
        private RuleItem blockingRule;

        private BlockingItemImpl(RuleItem rule, RuleItem blockingRule)
        {
            this.rule = rule;
            this.blockingRule = blockingRule;
        }

        public RuleItem getRule() { return rule; }
        public RuleItem getBlockingRule() { return blockingRule; }

        public String toString() { return rule.toString() + " blocked by " + blockingRule.toString(); }
    }
    
    private WorkflowChangeRequest req;

    private List blockingRules = Collections.EMPTY_LIST;
    private List rules = Collections.EMPTY_LIST;

    public WorkflowChangeResponseImpl(WorkflowChangeRequest req)
    {
        this.req = req;
    }

    public WorkflowChangeRequest getWorkflowChangeRequest() { return req; }

    /**
     * Returns the live list, or the immutable empty list when nothing was blocked.
     */
    public List getBlockingRules() { return blockingRules; }

    void addBlockingRule(RuleItem rule, RuleItem blockingRule)
    {
        // Size is zero only before the first add, while the field still holds the immutable empty
        // list.
        if(blockingRules .size() == 0)
            blockingRules = new ArrayList();
        blockingRules.add(new BlockingItemImpl(rule, blockingRule));
    }

    public final List getRules() { return rules; }

    void addRule(RuleItem rule)
    {
        if(rules.size() == 0)
            rules = new ArrayList();
        rules.add(rule);
    }
}

/*
 * Holds the outcome of a workflow change request: the rules that were changed, and pairs of a rule
 * with the rule that blocks it. Both lists start as the shared immutable empty list and are
 * replaced by a new ArrayList on the first add, so the getters return an empty list when nothing
 * was added. The add methods are package-private, so only classes in this package fill in a
 * response.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkflowChangeResponseImpl
    implements WorkflowChangeResponse, Serializable
{
    private WorkflowChangeRequest req;

    /**
     * BlockingItem impl.
     */
    private class BlockingItemImpl
        implements BlockingRule, Serializable
    {
        private RuleItem rule;
        private RuleItem blockingRule;

        private BlockingItemImpl(final RuleItem rule,
            final RuleItem blockingRule)
        {
            this.rule = rule;
            this.blockingRule = blockingRule;
        }

        public RuleItem getRule()
        {
            return rule;
        }

        public RuleItem getBlockingRule()
        {
            return blockingRule;
        }

        public String toString()
        {
            // For example, this gives "A blocked by B" when rule A prints as A and its blocking
            // rule prints as B.
            return rule.toString() + " blocked by " + blockingRule.toString();
        }
    }

    private List blockingRules = Collections.EMPTY_LIST;
    private List rules = Collections.EMPTY_LIST;

    /**
     * Construct a WorkflowChangeResponseImpl from the supplied request.
     * @param req the request this response is the result of.
     */
    public WorkflowChangeResponseImpl(final WorkflowChangeRequest req)
    {
        this.req = req;
    }

    public WorkflowChangeRequest getWorkflowChangeRequest()
    {
        return req;
    }

    public List getBlockingRules()
    {
        return blockingRules;
    }

    void addBlockingRule(final RuleItem rule,
        final RuleItem blockingRule)
    {
        // Collections.EMPTY_LIST rejects add, so the first add must swap it out. Once swapped, the
        // list holds at least one item, so this test never replaces it again.
        if (blockingRules.size() == 0)
            {
                blockingRules = new ArrayList();
            }
        blockingRules.add(new BlockingItemImpl(rule, blockingRule));
    }

    public final List getRules()
    {
        return rules;
    }

    void addRule(RuleItem rule)
    {
        // Uses the same empty-list swap as addBlockingRule.
        if (rules.size() == 0)
            {
                rules = new ArrayList();
            }
        rules.add(rule);
    }
}

package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.List;

/**
 * Represents the result of a <code>WorkflowChangeRequest</code>. 
 * This essentially contains the original request and any results, especially
 *  support for informing an individual which assets were unexpectedly blocked
 *  or otherwise denied in a request.
 *
 */
public interface WorkflowChangeResponse {

    /**
     * Return the <code>WorkflowChangeRequest</code> associated with this response.
     * @return The request for which this response provides information.
     */
    public WorkflowChangeRequest getWorkflowChangeRequest();

    /**
     * List of <code>RuleItem</code> objects representing
     *  the rules on which a change of workflow has been requested.
     * @return List of rules on which the workflow change was
     *  requested.
     */
    public List getRules();

    /**
     * Get the <code>RuleItem</code> objects from the change request which are
     *  unexpectedly blocked by one or more <code>Shared</code> rules.
     * 
     * @return List of rules which would be blocked due to the
     *  request.
     */
    public List getBlockingRules();

    /**
     * Pairs a rule from the change request (getRule) with the rule blocking it (getBlockingRule).
     * This lets each blocked rule be reported together with its cause.
     */
    public static interface BlockingRule {

        /**
         * Get the rule being blocked by the <code>Shared</code> rule.
         */
        public RuleItem getRule();

        /**
         * Get the blocking rule.
         */
        public RuleItem getBlockingRule();
    }

}

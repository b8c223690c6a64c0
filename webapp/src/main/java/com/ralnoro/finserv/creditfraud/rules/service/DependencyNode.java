package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;

import java.io.Serializable;

/**
  Node of the DependencyGraph used for topSort and related dependency graphing
  <p>
  A <i>node</i> in the dependency graph is the ruleID.  <i>prior</i> and
  <i>after</i> relationships or <i>chains</i> are determined by the baseRuleID.
  </p><p>
  For example, in a dataset where:
  <li> ruleA has ruleID = 1
  <li> ruleA has baseRuleID = 1
  <li> ruleA-v.2 has ruleID = 2
  <li> ruleA-v.2 has baseRuleID = 1
  <p>Then, node 1 and 2 share a prior/after chain for baseRuleID 1.
  <p>
  All semantics of prior/after rules are based on execution order of the
  chain represented by the baseRuleID.
 *
 */

@SuppressWarnings("all")
public class DependencyNode implements Serializable, Comparable<DependencyNode>{

	private static final long serialVersionUID = 1L;
	public int ruleID;
	public int baseRuleID;
	public int[] baseRulePriors; // ARRAY of indexes (baseRuleID's) used as priors
								 // during initial creation of each node's ARRAY of
								 // prior DependencyNode pointers.
	public int workflowOrder;
	public int ruleTypeExecutionOrder;
	public int preMainPostType; // RuleItemImpl *_RULE_EXECUTION_ORDER_TYPE
	public int preMainPostPrty; // the priority of the rule
	/**
	 * Rewritten by pruneGraph to the position within the subgraph.
	 */
	int index; // index into the global array -- not a rule Id
	DependencyNode[] priors; // prior nodes, null where unresolved
	DependencyNode[] afters; // nodes that have this node as a prior

	/**
	 * baseRulePriors, priors and afters stay null until the graph fills them.
	 */
	public DependencyNode(int ruleID,int baseRuleID,int workflowOrder,int ruleTypeExecutionOrder,int preMainPostType, int preMainPostPrty) {
		this.ruleID = ruleID;
		this.baseRuleID = baseRuleID;
		this.baseRulePriors = null;  // assign later in algo
		this.workflowOrder = workflowOrder;
		this.ruleTypeExecutionOrder = ruleTypeExecutionOrder;
		this.preMainPostType = preMainPostType;
		this.preMainPostPrty = preMainPostPrty;
	}
	
	public Integer getId() {
		return new Integer(this.ruleID);
	}
	
	public Integer getBaseRuleId() {
		return new Integer(this.baseRuleID);
	}

	public static int compareTo(DependencyNode first, DependencyNode second) {
		return first.compareTo(second);
	}

	// orders by phase (pre, main, post), then by priority
	public int compareTo(DependencyNode n) {
		
		// Returns 0 for distinct nodes with equal type and priority. Collections.sort then keeps
		// their existing order.
		int result;
		
		if (this.preMainPostType < n.preMainPostType) {
			result = -1;
		} else if (this.preMainPostType > n.preMainPostType) {
			result = 1;
		} else {
			if (this.preMainPostPrty < n.preMainPostPrty) {
				result = -1;
			} else if (this.preMainPostPrty > n.preMainPostPrty) {
				result = 1;
			} else {
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Counts up by three on every call to this instance and never resets. On the first call all
	 * three arrays print. On the second (depth 3) only priors print. After that none do. This ends
	 * the recursion between the priors and afters that point at each other.
	 */
	private int depth=0;
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id="+ruleID);
		sb.append(", baseRuleID="+baseRuleID);
		sb.append(", index="+index);
		sb.append(", priors=["+(depth++<=3 && priors != null ? StringUtils.toString(priors) : "")+"]");
		sb.append(", afters=["+(depth++<=3 && afters != null ? StringUtils.toString(afters) : "")+"]");
		sb.append(", baseRulePriors=["+(depth++<=3 && baseRulePriors != null ? StringUtils.toString(baseRulePriors) : "")+"]");
		sb.append(", workflowOrder="+workflowOrder);
		// Any value other than the pre and post constants prints as mainRule.
		sb.append(", preMainPostType="+(preMainPostType==RuleItemImpl.PRE_RULE_EXECUTION_ORDER_TYPE.intValue() ? "preRule" : preMainPostType==RuleItemImpl.POST_RULE_EXECUTION_ORDER_TYPE.intValue() ? "postRule" : "mainRule" ));
		sb.append(", preMainPostPrty="+(preMainPostType==RuleItemImpl.MAIN_RULE_EXECUTION_ORDER_TYPE.intValue() ? "n/a" : Integer.valueOf(preMainPostPrty)));
		sb.append(", ruleTypeExecutionOrder="+ruleTypeExecutionOrder);
		return sb.toString();
	}
}

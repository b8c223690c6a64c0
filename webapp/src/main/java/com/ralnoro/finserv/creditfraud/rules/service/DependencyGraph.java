package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyEdge;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
********************************************************************************
 *
  Utility Class for handling topSort and related dependency graphing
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
  </p>
  <p>
  All semantics of prior/after rules are based on execution order of the
  chain represented by the baseRuleID.
  </p>
  <p>
  Assignments go directly to the array without ArrayList indirection.
  Matrix processing ensures both the forward and reverse references.
  </p>
 *
 */
 @SuppressWarnings("all")
 public class DependencyGraph {

	/**
	 * Values for lookThruDirection. Any other value leaves every prior slot null, so every prior
	 * counts as unresolved.
	 */
	static final int TESTING_LOOKSTHRUTO_PRODUCTION = 1;
	static final int TESTING_OVERRIDES_PRODUCTION = 2;

	protected final Log log = LogFactory.getLog(getClass().getName());

	/**
	 * Construct the entire graph with both forward and backward references.
	 * */
	public DependencyGraph(List ruleList, int lookThruDirection) {
		// Priors must be resolved first, because afters are derived from the priors arrays.
		buildGraph(ruleList);
		resolvePriors(lookThruDirection);
		resolveAfters();
	}

	public DependencyGraph(List<DependencyGraphInputValues> ruleList, Integer ruleId, int lookThruDirection) {
		buildGraph(ruleList);
		resolvePriors(lookThruDirection);
		int nodeIndex = getIndexFromId(ruleId);
		// Pruning walks the priors, so it has to follow resolvePriors. It also has to precede
		// resolveAfters, so that afters only point at kept nodes and use the rewritten indexes.
		// ruleId must name a node in ruleList.
		nodes = pruneGraph(nodeIndex);
		resolveAfters();
	}

	public DependencyGraph(Collection ruleList, Collection rulesOfInterest,int lookThruDirection) {
		buildGraph(ruleList);
		resolvePriors(lookThruDirection);
		// Elements of rulesOfInterest are cast to RuleItem, and each id must name a node in
		// ruleList.
		int[] nodeIndexes = new int[rulesOfInterest.size()];
		int i = 0;
		Iterator it = rulesOfInterest.iterator();
		while (it.hasNext()) {
			RuleItem item = (RuleItem) it.next();
			nodeIndexes[i++] = getIndexFromId(item.getId());
		}
		nodes = pruneGraph(nodeIndexes);
		resolveAfters();
	}

	/*
	 * Prune the full graph down to the given node and its ancestors.
	 */
	DependencyNode[] pruneGraph(int nodeIndex) {
		// Every entry starts at -1 because markPriors uses 0 as its frontier marker. A kept node's
		// priors are ancestors of a start node, so they are kept too, and no reference leaves the
		// subgraph.
		int[] visited = new int[nodes.length];
		int notYetVisited = -1;
		int visitedValue = 1;
		for (int i = 0; i < nodes.length; i++) {
			visited[i] = notYetVisited;
		}
		markPriors(visited, nodeIndex, visitedValue);
		// calculate the reduced set.
		int count = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (visited[i] == visitedValue) count++;
		}

		DependencyNode[] subGraph = new DependencyNode[count];
		count = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (visited[i] == visitedValue) {
				// index is rewritten to the position in the subgraph, because markPriors,
				// resolveAfters and getSorted index arrays by it.
				nodes[i].index = count;
				subGraph[count++] = nodes[i];
			}
		}
		return subGraph;
	}

	/*
	 * Prune the full graph down to the given nodes and their ancestors.
	 */
	DependencyNode[] pruneGraph(int[] nodeIndexes) {
		// Same as the single-node version. Every ancestor of any listed node is kept once.
		int[] visited = new int[nodes.length];
		int notYetVisited = -1;
		int visitedValue = 1;
		for (int i = 0; i < nodes.length; i++) {
			visited[i] = notYetVisited;
		}
		for (int i = 0; i < nodeIndexes.length; i++) {
			markPriors(visited, nodeIndexes[i], visitedValue);
		}
		// calculate the reduced set.
		int count = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (visited[i] == visitedValue) count++;
		}
		DependencyNode[] subGraph = new DependencyNode[count];
		count = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (visited[i] == visitedValue) {
				nodes[i].index = count;
				subGraph[count++] = nodes[i];
			}
		}
		return subGraph;
	}

	/**
	 * 
	 * buildGraph
	 * assigns node index
	 * identifies priors and sets array
	 * 
	 * @param ruleList
	 */
	 void buildGraph(Collection ruleList) {
		// first count the nodes and allocate space
		int i = 0;
		// ruleList must be grouped by ruleID: a node starts wherever ruleID differs from the
		// previous row. For example, rows with ruleIDs 5,5,7,5 give three nodes, two of them with
		// ruleID 5. An empty list gives an empty graph.
		int ruleID = 0;
		Iterator it = ruleList.iterator();
		while (it.hasNext()) {
			DependencyGraphInputValues value = (DependencyGraphInputValues) it.next();
			if (i == 0 || ruleID != value.ruleID) {
				ruleID = value.ruleID;
				i++;
			}
		}
		nodes = new DependencyNode[i];

		// now count the number of baseRulePriors and allocate memory
		it = ruleList.iterator();
		i = -1;
		int n = 0;
		while (it.hasNext()) {
			DependencyGraphInputValues value = (DependencyGraphInputValues) it.next();
			// The first row of each group supplies the node's attributes. Later rows of that group
			// only add priors.
			if (i == -1 || ruleID != value.ruleID) {
				// handles first input value AND
				// start of processing for the next value
				if (i != -1 && n > 0) {
					// The arrays are sized when the previous group closes. A node whose rows all
					// have a null priorBaseRuleID keeps null arrays.
					nodes[i].baseRulePriors = new int[n];
					nodes[i].priors = new DependencyNode[n];
				}
				n = 0;
				ruleID = value.ruleID;
				nodes[++i] = new DependencyNode(ruleID, value.baseRuleID, value.workflowOrder, value.ruleTypeExecutionOrder, value.preMainPostType, value.preMainPostPrty);
			}
			if (value.priorBaseRuleID != null) {
				n++;
			}
		}
		// The last group has no following row to close it.
		if (i != -1 && n > 0) {
			nodes[i].baseRulePriors = new int[n];
			nodes[i].priors = new DependencyNode[n];
		}

		// finally, populate nodes with the baseRulePriors array elements
		it = ruleList.iterator();
		i = -1;
		n = 0;
		while (it.hasNext()) {
			DependencyGraphInputValues value = (DependencyGraphInputValues) it.next();
			// The i == -1 test makes the ruleID left over from the previous pass irrelevant.
			if (i == -1 || ruleID != value.ruleID) {
				ruleID = value.ruleID;
				i++;
				n = 0;
			}
			if (value.priorBaseRuleID != null) {
				// The priors slots stay null here. resolvePriors fills them, and a slot that is
				// still null afterwards means an unresolved prior.
				nodes[i].baseRulePriors[n++] = value.priorBaseRuleID.intValue();
			} // maintains priors array index as pointers for later processing
		}

		// Now, update the index for each node. It is convenient to have the index
		// available for matrix processing, but there may not be such index
		// when data is input to the process.
		for (i = 0; i < nodes.length; i++) {
			nodes[i].index = i;
		}

		// find the highest rule type execution order
		for (i = 0; i < nodes.length; i++) {
			// maxRuleType sizes the first dimension of the output buckets in getSorted.
			if (nodes[i].ruleTypeExecutionOrder > maxRuleType) {
				maxRuleType = nodes[i].ruleTypeExecutionOrder;
			}
		}
	}

	int maxRuleType = 0;
	DependencyNode[] nodes;

	/**
	 * Create links to other nodes that are ancestors (priors) for this node.
	 * During this pass, we may whittle down the options for a
	 * prior. That is, if the version under test is > than the workflow position
	 * for the processed node, the node is not entered as a <i>possible</i> prior.
	 * */
	void resolvePriors(int lookThruDirection) {
		for (int i = 0; i < nodes.length; i++) {
			resolveThisNodesPriors(nodes[i], lookThruDirection);
		}
	}

	/*
	 * 
	 * The lookThruDirection == 1 indicates we are looking thru to production
	 * 
	 * Use the testing environment to see how point a new version (later
	 * execution) will match against rules that are production (earlier
	 * execution)
	 * 
	 * 
	 * The lookThruDirection == 2 indicates we are over-riding production
	 * 
	 * Use the testing environment to see how point a new version (later position
	 * in workflow) can treat earlier execution rules as if they are included in
	 * the audit trail.
	 */
	boolean resolveThisNodesPriors(DependencyNode node, int lookThruDirection) {
		if (node.baseRulePriors == null) return true;
		int k = 0;
		for (int n = 0; n < node.baseRulePriors.length; n++) {
			for (int j = 0; j < nodes.length; j++) {
				if (node.baseRulePriors[n] == nodes[j].baseRuleID) {
					// A candidate is taken only when its workflowOrder is at least this node's.
					// There is no break, so the last accepted candidate in array order wins.
					if (lookThruDirection == TESTING_LOOKSTHRUTO_PRODUCTION) { 
						// check for workflowOrder
						// nodes with a later workflowOrder cannot share baseRulePriors
						if (node.workflowOrder <= nodes[j].workflowOrder) {
							node.priors[k] = nodes[j];
						}
					}
					// The first node in array order with the prior's baseRuleID wins, whatever its
					// workflowOrder.
					if (lookThruDirection == TESTING_OVERRIDES_PRODUCTION) {
						// do not check for workflowOrder
						// the first node with the prior's baseRuleID is the ancestor
						node.priors[k] = nodes[j];
						break; // out of the inner loop
					}
				}
			}
			// k advances once per prior, so priors[k] stays aligned with baseRulePriors[k]. The
			// unresolved-prior queries rely on that alignment.
			k++;
		}
		return (k < node.baseRulePriors.length); // still some unresolved ancestors
	}

	/**
	 * Stock the afters array. Use the priors array and a matrix approach.
	 */
	void resolveAfters() {
		// First count the distinct dependents of each node, then size each afters array exactly.
		int[] count = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			// bump the count array for each prior found
			DependencyNode node = nodes[i];
			if (node.priors != null) {
				for (int j = 0; j < node.priors.length; j++) {
					if (node.priors[j] != null && indexOfPrior(node.priors, node.priors[j]) == j) {
						count[node.priors[j].index]++;
					}
				}
			}
		}
		for (int i = 0; i < nodes.length; i++) {
			// now, both the forward and reverse arrays exist
			DependencyNode node = nodes[i];
			if (count[i] > 0) {
				node.afters = new DependencyNode[count[i]];
				int k = 0;
				// Afters are filled in array order of the dependent nodes.
				for (int l = 0; l < nodes.length; l++) {
					if (nodes[l].priors != null) {
						for (int j = 0; j < nodes[l].priors.length; j++) {
							// linear scan to find the first prior
							if (nodes[l].priors[j] == node) {
								node.afters[k] = nodes[l];
								k++;
								break; // take the first occurrence only
							}
						}
					}
				}
			} else
				node.afters = null;
		}
	}

	private int indexOfPrior(DependencyNode[] priors, DependencyNode prior) {
		for (int j = 0; j < priors.length; j++) {
			if (priors[j] == prior) {
				return j;
			}
		}
		return -1;
	}

	private int getIndexFromId(Integer ruleId) {
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].ruleID == ruleId.intValue()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * ruleId must name a node in the graph. Returns null, not an empty list, when nothing depends
	 * on it.
	 */
	public List getImmediateAfters(Integer ruleId) {
		int ruleIndex = getIndexFromId(ruleId);
		List dependents = null;
		if (nodes[ruleIndex].afters != null) {
			dependents = new ArrayList();
			for (int i = 0; i < nodes[ruleIndex].afters.length; i++) {
				dependents.add(new Integer(nodes[ruleIndex].afters[i].ruleID));
			}
		}
		return dependents;
	}

	public boolean hasUnresolvedPriors() {
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].priors != null) {
				for (int j = 0; j < nodes[i].priors.length; j++) {
					if (nodes[i].priors[j] == null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns base rule IDs, not rule IDs. The same ID may appear once per node missing it.
	 * Returns null when nothing is missing.
	 */
	public List getUnresolvedPriors() {
		List missingPriors = new ArrayList();
		for (int j = 0; j < nodes.length; j++) {
			if (nodes[j].priors != null) {
				for (int i = 0; i < nodes[j].priors.length; i++) {
					if (nodes[j].priors[i] == null) {
						missingPriors.add(new Integer(nodes[j].baseRulePriors[i]));
					}
				}
			}
		}
		if (missingPriors.size() == 0) {
			return null;
		}
		return missingPriors;
	}
	
	/**
	 * Returns null for an unknown id, for a node without priors, and when every prior is resolved.
	 */
	public List getUnresolvedImmediatePriors(Integer ruleId) {
		int ruleIndex = getIndexFromId(ruleId);
		if (ruleIndex == -1) {
			return null;
		}
		if (nodes[ruleIndex].priors == null) {
			return null;
		}
		List missingPriors = new ArrayList();
		for (int i = 0; i < nodes[ruleIndex].priors.length; i++) {
			if (nodes[ruleIndex].priors[i] == null) {
				missingPriors.add(new Integer(nodes[ruleIndex].baseRulePriors[i]));
			}
		}
		if (missingPriors.size() == 0) {
			return null;
		}
		return missingPriors;
	}


	/**
	 * Returns the rule IDs of nodes waiting on this rule's base ID, that is, nodes that adding the
	 * rule would resolve. Returns null if there are none.
	 */
	public List getUnsatisfiedAfters(RuleItem rule) {

		Integer ruleBaseId = rule.getBaseRuleId();
		List unsatisfied = new ArrayList();
		for (int ruleIndex = 0; ruleIndex < nodes.length; ruleIndex++) {
			int i;
			if (nodes[ruleIndex].priors != null) {
				for (i = 0; i < nodes[ruleIndex].priors.length; i++) {
					if (nodes[ruleIndex].priors[i] == null && nodes[ruleIndex].baseRulePriors[i] == ruleBaseId.intValue()) {
						unsatisfied.add(new Integer(nodes[ruleIndex].ruleID));
					}
				}
			}
		}
		if (unsatisfied.size() == 0) {
			return null;
		}
		return unsatisfied;
	}

	
	/**
	 * Get back the rule ids of this graph sorted by priors.
	 * Overloaded. 
	 * <ol>
	 *    <li> sort what the db gave us
	 *    <li> sort some sub-set of what the db gave us (can specify either a rule
	 * type or an array of rules
	 * </ol>
	 * 
	 * @param ruleTypeFilter
	 * @param ruleIdFilter
	 * @return
	 */
	public List<DependencyGraphInputValues> getSorted(RuleType ruleTypeFilter, int[] ruleIdFilter) {
		// The count includes null prior slots. Those never decrement, so the release step below
		// handles them.
		int[] count = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].priors == null) {
				count[i] = 0;
			} else {
				count[i] = nodes[i].priors.length;
			}
		}
		// Nodes are bucketed by [ruleTypeExecutionOrder][preMainPostType + 1]. So preMainPostType
		// must lie in -1..1 and ruleTypeExecutionOrder in 0..maxRuleType.
		List[][] output = new ArrayList[maxRuleType + 1][3];
		for (int ruleType = 0; ruleType < output.length; ruleType++) {
			for (int phase = 0; phase < output[ruleType].length; phase++) {
				output[ruleType][phase] = new ArrayList();
			}
		}
		boolean done = false;
		while (!done) {
			done = true;
			for (int i = 0; i < nodes.length; i++) {
				// The filters only decide what is output. Excluded nodes still release their
				// dependents, and -1 marks a node as already taken.
				if (count[i] == 0) { // a rule with no priors
					done = false;
					boolean include = true;
					if (ruleTypeFilter != null && ruleTypeFilter.getExecutionOrder() != nodes[i].ruleTypeExecutionOrder) {
						include = false;
					}
					if (ruleIdFilter != null) {
						include = false;
						for (int k = 0; k < ruleIdFilter.length; k++) {
							if (ruleIdFilter[k] == nodes[i].ruleID) {
								include = true;
							}
						}
					}
					if (include) {
						// work on sorting these ready-for-sort rules
						output[nodes[i].ruleTypeExecutionOrder][nodes[i].preMainPostType + 1].add(nodes[i]);
					}
					count[i] = -1;
					for (int k = 0; k < nodes.length; k++) {
						if (nodes[k].priors != null) {
							for (int j = 0; j < nodes[k].priors.length; j++) {
								if (nodes[k].priors[j] == nodes[i]) {
									// The count drops once per matching slot, mirroring how it was
									// counted.
									count[k]--;
								}
							}
						}
					}
				}
			}
			// The rules in the network with no priors have processed.
			// Rules whose only remaining priors are unresolved are released
			// for processing.
			if (done) {
				// Release step. For example, a node with two priors, one null, starts at 2 and
				// drops to 1 once the resolved prior is taken. It is then released because 1
				// equals its one unresolved slot. Nodes on a cycle never reach this state and are
				// left out of the result.
				for (int i = 0; i < nodes.length; i++) {
					if (count[i] > 0 && nodes[i].priors != null) {
						int unresolved = 0;
						for (int j = 0; j < nodes[i].priors.length; j++) {
							if (nodes[i].priors[j] == null) {
								unresolved++;
							}
						}
						if (unresolved == count[i]) {
							done = false;
							count[i] = 0;
						}
					}
				}
			}
		}

		// Now, the execution order is complete, but the rules with same priors
		// must be further sorted. This pass is used to order the execution order
		// to work on priority and rule phase.
		// order the rules by type,
		// then, general phase (pre, main, post)
		// finally, priority (the main phase is not sorted)
		for (int ruleType = 0; ruleType < output.length; ruleType++) {
			for (int phase = 0; phase < output[ruleType].length; phase++) {
				// Collections.sort is stable. Within a bucket the type is equal, so nodes are
				// ordered by priority. The main bucket keeps its release order. Sorting can place
				// a node ahead of its prior within a bucket, and the check below reports that.
				if (output[ruleType][phase].size() > 0 && phase != RuleItemImpl.MAIN_RULE_EXECUTION_ORDER_TYPE.intValue() + 1) {
					Collections.sort(output[ruleType][phase]);
				}
			}
		}

		// re-create a return object for this method contract
		Map<Integer, DependencyNode> orderedNodeMap = new LinkedHashMap<Integer, DependencyNode>();
		for (int ruleType = 0; ruleType < output.length; ruleType++) {
			for (int phase = 0; phase < output[ruleType].length; phase++) {
				for (int position = 0; position < output[ruleType][phase].size(); position++) {
					DependencyNode node = (DependencyNode) output[ruleType][phase].get(position);
					orderedNodeMap.put(node.getId(), node);
				}
			}
		}
		// In any case, a sanity test to see if all rules that have a resolvable and
		// non-null prior have been executed before the current rule under test and
		// to make sure that we have not negated the graph
		Set<Integer> ruleIdsSoFar = new HashSet();
		String msg;
		// This check only logs. It does not change the returned order.
		for (Integer ruleId : orderedNodeMap.keySet()) {
			ruleIdsSoFar.add(ruleId);
			DependencyNode node = orderedNodeMap.get(ruleId);
			msg = null;
			if (node.priors != null) {
				for (int n = 0; n < node.priors.length; n++) {
					if (node.priors[n] != null && !ruleIdsSoFar.contains(node.priors[n].ruleID)) { // came later than this node
						if (orderedNodeMap.containsKey(node.priors[n].ruleID)) { 
							// at least this is a resolvable rule
							try {
								 msg = "Rule " + node.baseRuleID + "("+node.ruleID+") depends on rule "
								+ node.priors[n].baseRuleID + "("+node.priors[n].ruleID+") but precedes it. Rules in order:\n"+
								StringUtils.toString(orderedNodeMap.values(),"\n");
								log.error(msg);
								// Thrown and caught only to log a stack trace. The sorted list is
								// still returned.
								throw new Exception();
							} catch (Exception ex) {
							    final StringWriter sw = new StringWriter();
							    final PrintWriter pw = new PrintWriter(sw);
							    ex.printStackTrace(pw);
							    log.error(sw.toString());
							}
						}
					}
				}
			}
		}
		// The elements are Integer rule IDs.
		return new ArrayList(orderedNodeMap.keySet());
	}

	public List<DependencyGraphInputValues> getSorted() {
		return getSorted(null, null);
	}

	public List<DependencyGraphInputValues> getOnlyTheseRulesSorted(int[] ruleIdFilter) {
		return getSorted(null, ruleIdFilter);
	}

	/**
	 * Eager walk of the afters array of the subject node to see if any rules are
	 * re-entered the set.
	 * 
	 * @param visited
	 * @param startingAt
	 * @param visitedValue
	 * @return
	 */
	private boolean markAfters(int[] visited, int startingAt, int visitedValue) {
		// 0 marks the frontier, so visited must hold no 0 on entry and visitedValue must not be 0.
		// Returns true at the first after that leads back to the start, leaving the remaining
		// frontier entries at 0.
		int visitThisTime = 0; // visited[] must have only these two values for this to work
		boolean hasCircularDependencies;
		visited[startingAt] = visitThisTime;
		boolean done = false;
		while (!done) {
			done = true;
			for (int i = 0; i < visited.length; i++) {
				if (visited[i] == visitThisTime) {
					done = false;
					visited[i] = visitedValue;
					if (nodes[i].afters != null) {
						for (int j = 0; j < nodes[i].afters.length; j++) {
							if (nodes[i].afters[j].index == startingAt) {
								hasCircularDependencies = true;
								return hasCircularDependencies;
							}
							if (visited[nodes[i].afters[j].index] != visitedValue) {
								visited[nodes[i].afters[j].index] = visitThisTime;
							}
						}
					}
				}
			}
		}
		hasCircularDependencies = false;
		return hasCircularDependencies;
	}

	/**
	 * Eager walk up the priors array of the subject node to see if any rules are
	 * re-entered the set.
	 * 
	 * @param visited
	 * @param startingAt
	 * @param visitedValue
	 * @return
	 */
	private boolean markPriors(int[] visited, int startingAt, int visitedValue) {
		// Same frontier scheme as markAfters. A cycle back to the start is recorded but the walk
		// continues. The start is not re-queued, so it keeps visitedValue.
		int visitThisTime = 0; // visited[] must have only these two values for this to work
		boolean done, hasCircularDependencies = false;
		visited[startingAt] = visitThisTime;
		done = false;
		while (!done) {
			done = true;
			for (int i = 0; i < visited.length; i++) {
				if (visited[i] == visitThisTime) {
					visited[i] = visitedValue;
					if (nodes[i].priors != null) {
						done = false;
						for (int j = 0; j < nodes[i].priors.length; j++) {
							if (nodes[i].priors[j] != null) {
								if (nodes[i].priors[j].index == startingAt) {
									hasCircularDependencies = true;
								} else if (visited[nodes[i].priors[j].index] != visitedValue) {
									visited[nodes[i].priors[j].index] = visitThisTime;
								}
							}
						}
					}
				}
			}
		}
		return hasCircularDependencies;
	}

	/*
	 * Find cycles. If one rule is re-entered when walking up its ancestors,
	 * then we have a cycle. Return Edge objects.
	 */
	public List testForCircularDependencies(Integer ruleId) {
		int[] visited = new int[nodes.length];
		int notYetVisited = -1;
		int visitedValue = 1;
		boolean hasCircularDependencies;
		
		int startingAt = getIndexFromId(ruleId);
		for (int i = 0; i < nodes.length; i++) {
			visited[i] = notYetVisited;
		}
		hasCircularDependencies = markPriors(visited, startingAt, visitedValue);
		if (hasCircularDependencies) {
			// The edges run from prior to dependent, beginning at the start node.
			List edges = getPathFromTo(startingAt, startingAt);
			return edges;
		}
		return null; // no circular dependencies found
	}

	public List getPathFromTo(int source, int destination) {
		// Depth-first over the priors. Returns the first path found, or null.
		if (nodes[source].priors == null) {
			return null;
		}
		List path = new ArrayList();
		for (int j = 0; j < nodes[source].priors.length; j++) {
			if (nodes[source].priors[j] == null) continue;
			DependencyEdge edge = new DependencyEdge(nodes[source].priors[j].ruleID, nodes[source].ruleID);
			if (nodes[source].priors[j].index == destination) {
				path.add(edge);
				return path;
			} else {
				List partialPath = getPathFromTo(nodes[source].priors[j].index, destination);
				if (partialPath != null) {
					path.add(edge);
					path.addAll(partialPath);
					return path;
				}
			}
		}
		return null;
	}

	/**
	 * Read once when the instance is created; log is declared earlier, so it is already set. The
	 * trace below is written at info level.
	 */
	private boolean _isDebug = log.isDebugEnabled();

	/**
	 * Find closely and directly related rules.
	 * 
	 * @param rule
	 * @param directlyRelated the immediate priors
	 * @param closelyRelated the indirect priors
	 * @param unRelated not ancestors
	 * @param unResolvableDirectlyRelated base rule ids of unresolved immediate priors
	 */
	public void getPossiblePriors(RuleItem rule, List directlyRelated, List closelyRelated, List unRelated,List unResolvableDirectlyRelated) {

		// The caller supplies the lists, and this method only appends to them. An unknown rule
		// leaves them untouched.
		int[] visited = new int[nodes.length];
		int unRelatedRule = -1;
		int blockedByLookthru = -99;
		int notAPossiblePrior = -2;
		int closelyRelatedRule = 2;
		int directlyRelatedRule = 1;
		

		int ruleIndex = getIndexFromId(rule.getId());
		if (ruleIndex == -1 ) {
			return;
		}

		// Each step may overwrite the one before. An ancestor that is also a descendant ends up
		// closely related, because step 2 runs after step 1. Step 4-b overrides everything,
		// including direct priors.
		for (int i = 0; i < nodes.length; i++)
			visited[i] = unRelatedRule;
		if (_isDebug) log.info(StringUtils.toString(visited)+" "+StringUtils.toString(nodes));

		// Step 1. Mark the afters as not possible priors
		markAfters(visited, ruleIndex, notAPossiblePrior);
		if (_isDebug) log.info(StringUtils.toString(visited)+" "+StringUtils.toString(nodes));

		// Step 2. Mark all ancestors as closely related
		markPriors(visited, ruleIndex, closelyRelatedRule);
		if (_isDebug) log.info(StringUtils.toString(visited)+" "+StringUtils.toString(nodes));

		// Step 3. mark the immediate priors as directly related
		// use the data from the node object. It has already been resolved.
		if (nodes[ruleIndex].priors != null) {
			for (int i = 0; i < nodes[ruleIndex].priors.length; i++) {
				if (nodes[ruleIndex].priors[i] == null) { 
					// is baseRule prior unresolvable
					unResolvableDirectlyRelated.add(new Integer(nodes[ruleIndex].baseRulePriors[i]));
				} else {
					// resolved prior: directly related overrides closely related
				    visited[nodes[ruleIndex].priors[i].index] = directlyRelatedRule;
				}
			}
		}
		if (_isDebug) log.info(StringUtils.toString(visited)+" "+StringUtils.toString(nodes));

		// Step 4-a. mark r as not-possible (for not a prior to itself)
		visited[ruleIndex] = notAPossiblePrior;
		if (_isDebug) log.info(StringUtils.toString(visited)+" "+StringUtils.toString(nodes));

		// Step 4-b. mark each node sharing its baseRuleID with the preceding node
		// as blocked by lookthru
		for (int i = 1; i < nodes.length; i++) {
			// Only adjacent pairs are compared, so the first node of a run keeps its mark. For
			// example, if indexes 3,4,5 share baseRuleID 9, then 4 and 5 are blocked.
			if (nodes[i].baseRuleID == nodes[i - 1].baseRuleID) visited[i] = blockedByLookthru;
		}
		if (_isDebug) log.info(StringUtils.toString(visited)+" "+StringUtils.toString(nodes));

		// return the values. process in the usual ruleType order
		for (int j = 0; j <= maxRuleType; j++) {
			// Nodes marked -2 or -99, or left at 0 by markAfters, go into no list.
			for (int i = 0; i < visited.length; i++) {
				if (nodes[i].ruleTypeExecutionOrder == j) {
					if (visited[i] == unRelatedRule) {
						unRelated.add(new Integer(nodes[i].ruleID)); // unrelated
					} else if (visited[i] == closelyRelatedRule) {
						closelyRelated.add(new Integer(nodes[i].ruleID)); // indirect prior
					} else if (visited[i] == directlyRelatedRule) {
						directlyRelated.add(new Integer(nodes[i].ruleID)); // prior
					}
				}
			}
		}
	}
}

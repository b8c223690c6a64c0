package com.ralnoro.finserv.creditfraud.rules.web.action;

import java.util.Comparator;

/**
 * Compare objects of this class for sorting purposes. Outputs as: Resolved
 * execution mappings get pushed to the bottom. Then they sort by rule type
 * execution order and if the rule type execution orders are the same then they
 * sort by rule workflow execution order.
 * 
 */
class Comparer implements Comparator<Object> {

	/**
	 * Compare the two objects and return their relative order in the
	 * collection.
	 * 
	 * @param o1 First element to be compared.
	 * 
	 * @param o2 Second element to be compared.
	 * 
	 * @return a negative value if o1 belongs before o2, a positive value if
	 *         o1 belongs after o2, zero if they rank the same.
	 */
	public int compare(Object o1, Object o2) {
		// Every element must be an ExecutionEntryBean; any other type makes the cast throw
		// ClassCastException.
		ExecutionEntryBean er1 = (ExecutionEntryBean) o1;
		ExecutionEntryBean er2 = (ExecutionEntryBean) o2;

		// Inflate by 1000 to force resolved to the bottom
		int num1 = (er1.isResolved() ? 1000 : 0) +
			(er1.getRuleTypeExecutionOrder() * 100) +
			er1.getRuleWorkflowOrder();
		// Weighted key: resolved adds 1000 and type order counts 100 per step. Unresolved type 2,
		// workflow 5 gives 205; resolved type 1, workflow 3 gives 1103. The key keeps the intended
		// order only while workflow order stays below 100 and type order below 10.
		int num2 = (er2.isResolved() ? 1000 : 0) +
			(er2.getRuleTypeExecutionOrder() * 100) +
			er2.getRuleWorkflowOrder();

		return Math.abs(num1) - Math.abs(num2);
	}
}

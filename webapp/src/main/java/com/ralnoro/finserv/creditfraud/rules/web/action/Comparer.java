/*
 * Orders execution entries so that unresolved ones come first, then by rule type order and then by
 * workflow order, using a weighted integer key.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import java.util.Comparator;

class Comparer implements Comparator<Object> {
	public int compare(Object obj1, Object obj2) {
		ExecutionEntryBean bean1 = (ExecutionEntryBean) obj1;
		ExecutionEntryBean bean2 = (ExecutionEntryBean) obj2;
		// Example: unresolved, type order 2 and workflow 3 give 203; resolved, type 1 and workflow
		// 0 give 1100.
		int key1 = (bean1.isResolved() ? 1000 : 0)
				+ (bean1.getRuleTypeExecutionOrder() * 100)
				+ bean1.getRuleWorkflowOrder();
		int key2 = (bean2.isResolved() ? 1000 : 0)
				+ (bean2.getRuleTypeExecutionOrder() * 100)
				+ bean2.getRuleWorkflowOrder();
		return (Math.abs(key1) - Math.abs(key2));

	}
}

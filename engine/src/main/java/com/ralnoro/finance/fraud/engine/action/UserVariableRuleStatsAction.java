/*
 * Counts, per rule slot, how often user-variable rules fire: execute walks the transaction's fired
 * rules of that type and increments each rule's counter.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.meta.RuleBuild;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class UserVariableRuleStatsAction extends Action {

	private final RuleBuild.RuleFired ruleFired = new RuleBuild.RuleFired() {
		@Override
		protected void ruleFired(ServerTransaction txn, RuleInfo rule) {
			// slot_id indexes actionFiredBySlot, so it must lie within the array's bounds.
			rule.ruleBuild.actionFiredBySlot[rule.slot_id].increment();
		}
	};

	public void execute(Transaction txn) {
		this.ruleFired.visitFiredRules((ServerTransaction) txn, RuleBuild.RuleFired.Type.USER_VARIABLE);
	}
}

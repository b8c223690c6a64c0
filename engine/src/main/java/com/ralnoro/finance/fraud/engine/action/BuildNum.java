/*
 * Assigns the rule package version of the transaction's multi-org to the target field and always
 * reports success; the transaction must be a ServerTransaction, which the cast requires.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.AssignableValue;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class BuildNum extends AssignableValue.Abstract {
	@SuppressWarnings("null") @Override
	public boolean assignValue(final Transaction txn, final Field field) {
		final MultiOrg mo = ((ServerTransaction)txn).getMultiOrg();
		field.setLong(txn, mo.rulePackageVersion);
		return true;
	}
}

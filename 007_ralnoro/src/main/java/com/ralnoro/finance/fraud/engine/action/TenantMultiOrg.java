/*
 * Supplies the transaction's trimmed tenant multi-org id as one component of a delimited compound
 * value, capped at 10 characters, and always reports that a value is present.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.DelimitedCompoundValue;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

public class TenantMultiOrg implements DelimitedCompoundValue.ComponentValue {
	
	private static final ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

	@Override
	public void appendTrim(Transaction txn, StringBuilder sb) {
		// Requires a ServerTransaction, since the id comes from its multi-org.
		sb.append(((ServerTransaction)txn).getMultiOrg().tenantMultiOrgIdTrim);
	}

	@Override
	public int lengthLimit() {
		return 10;
	}

	@Override
	public void start(StartContext ctx) {
		// Nothing is prepared here; the id is looked up per transaction.
		assert ctx != null;
	}

	@Override
	public boolean hasValue(Transaction txn) {
		return true;
	}

	/**
	 * Writes the trimmed tenant multi-org id into the given field.
	 */
	@Override
	public boolean assignValue(Transaction txn, Field field) {
		// Builds the text in a per-thread StringBuilder rather than a new one per call.
		StringBuilder sb = stringBuilder.get();
		appendTrim(txn, sb);
		field.encodeText(txn, sb);
		return true;
	}

}

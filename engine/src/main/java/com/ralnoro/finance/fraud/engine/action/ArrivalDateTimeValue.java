/*
 * Fills a field with the server transaction's start time in milliseconds; it prints itself as
 * ArrivalDateTime.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.ActionPrinter;
import com.ralnoro.finance.fraud.engine.client.action.AssignableValue;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class ArrivalDateTimeValue extends AssignableValue.Abstract {
	@Override
	public boolean assignValue(Transaction txn, Field field) {
		ServerTransaction stxn = (ServerTransaction)txn;
		// The transaction must be a ServerTransaction, and true is returned whatever the encode
		// call does.
		field.encodeMilliTime(txn, stxn.startMilliTime);
		return true;
	}

	@Override
	public void print(ActionPrinter p) {
		p.print("ArrivalDateTime");
	}

}

/*
 * Assigns the fixed string "1" or "0" to a target field. Because the value is constant, assignment
 * always succeeds and start has nothing to resolve.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

/**
 * A Character value of '0' or '1'.
 */
public enum IndValue implements AssignableValue {
	TRUE("1"),
	FALSE("0")
	;

	public final String stringValue;
	
	IndValue(String val) {
		this.stringValue = val;
	}

	@Override
	public boolean assignValue(Transaction txn, Field field) {
		field.setString(txn, stringValue);
		return true;
	}

	@Override
	public void start(StartContext ctx) {
		// nothing to do
	}

}

/*
 * Shifts the wall clock from the 1970 epoch to the 1900 epoch and scales it to microseconds before
 * encoding it as a long into the configured field.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.action.FieldAction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

/**
 * Sets the given <code>field</code>'s value to the number of microseconds
 * since 00:00 UTC of January 1, 1900.
 */
public class SetMicrosecTimestamp extends FieldAction {
	
	private static final long MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970 = 2208988800000L;

	@ConstructorProperties("field")
	public SetMicrosecTimestamp(String field) {
		super(field);
	}

	@Override
	public void execute(Transaction txn) {
		// Only millisecond precision is kept, so the last three digits are always zero; at the
		// 1970 epoch itself the result is 2,208,988,800,000 × 1000.
		long timeInMillis = (System.currentTimeMillis() + MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970) * 1000;
		targetField.encodeLong(txn, timeInMillis);
	}
}

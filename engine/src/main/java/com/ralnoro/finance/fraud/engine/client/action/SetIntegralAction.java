/*
 * Writes one long, parsed from text at construction, into the target field; unparsable text fails
 * there with NumberFormatException.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;

public class SetIntegralAction extends FieldAction {

	private final long value;
	
	public SetIntegralAction(String targetField, String value) {
		super(targetField);
		this.value = Long.parseLong(value);
	}

	@Override
	public void execute(Transaction txn) {
		targetField.setLong(txn, value);
	}
}

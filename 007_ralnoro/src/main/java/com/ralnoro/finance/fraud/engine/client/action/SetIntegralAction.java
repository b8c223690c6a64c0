/*
 * Writes one fixed long into the target field of every transaction; the value is parsed once in
 * the constructor, so non-numeric text fails there with NumberFormatException.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;

public class SetIntegralAction extends FieldAction {

	private final long value;
	
	public SetIntegralAction(String targetField, String value){
		super(targetField);
		this.value = Long.parseLong(value);
	}

	@Override public void execute(Transaction txn) {
		targetField.encodeLong(txn, value);		
	}
}

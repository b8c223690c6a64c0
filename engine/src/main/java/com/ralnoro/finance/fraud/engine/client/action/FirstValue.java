package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;

/**
 * Iterates through a list of Values, assigning the first non-null value found.
 */
public class FirstValue implements AssignableValue {

	private final AssignableValue[] values;
	
	/**
	 * If true, the field is cleared when no value is found and the assignment reports success.
	 */
	private boolean clearOnNoValue = true;
	
	@ConstructorProperties({"values"})
	public FirstValue(AssignableValue ...values) {
		this.values = values;
	}

	@Override
	public void start(StartContext ctx) {
		for (AssignableValue value : values) {
			value.start(ctx);
		}
	}
	
	public void setClearOnNoValue(boolean clear) {
		clearOnNoValue = clear;
	}

	/**
	 * The first value reporting success wins, and later values are not tried. If none succeeds,
	 * clearOnNoValue initializes the field and returns true. Otherwise the field is left as it was
	 * and false is returned.
	 */
	@Override
	public boolean assignValue(Transaction txn, Field field) {
		for (AssignableValue value : values) {
			if (value.assignValue(txn, field)) return true;
		}
		if (clearOnNoValue) {
			field.initialize(txn);
		}
		return clearOnNoValue;
	}

}

/*
 * Supplies one fixed string wherever an assignable, key or compound-component value is expected,
 * either setting it into a field or appending it to a builder.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;

/**
 * A constant string value
 *
 */
public class StringValue extends AssignableValue.Abstract implements KeySet.Key, CompoundValue.ComponentValue, DelimitedCompoundValue.ComponentValue {

	private final String value;

	@ConstructorProperties({"value"})
	public StringValue(String value) {
		this.value = value;
	}
	
	@Override
	public boolean assignValue(Transaction txn, Field field) {
		field.setString(txn, value);
		return true;
	}

	@Override
	public void appendWide(Transaction txn, StringBuilder sb) {
		sb.append(this.value);
	}
	
	/**
	 * The constant carries no padding, so trimmed and wide appends give the same text.
	 */
	@Override
	public void appendTrim(Transaction txn, StringBuilder sb) {
		sb.append(this.value);
	}
	
	@Override
	public int lengthLimit() {
		// Counts the chars of the string, not its encoded bytes.
		return this.value.length();
	}

	@Override
	public boolean hasValue(Transaction txn) {
		return true;
	}
	
	@Override
	public boolean assignValue(Transaction txn, StringBuilder sb) {
		sb.append(this.value);
		return true;
	}
	
	
}

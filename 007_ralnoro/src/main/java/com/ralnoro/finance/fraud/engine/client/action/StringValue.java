/*
 * Supplies a constant string wherever an assignable value, key or compound component is expected.
 * It encodes the string as text into a field, appends it unchanged to builders for both the wide
 * and trimmed forms, and always reports that it has a value.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;

public class StringValue extends AssignableValue.Abstract implements KeySet.Key, CompoundValue.ComponentValue, DelimitedCompoundValue.ComponentValue {
	private final String value;
	
	@ConstructorProperties("value")
	public StringValue(String value){
		this.value = value;
	}
	
	@Override public boolean assignValue(Transaction txn, Field field) {
		field.encodeText(txn, value);
		return true;
	}

	@Override public void appendWide(Transaction txn, StringBuilder sb){
		sb.append(value);
	}

	@Override public void appendTrim(Transaction txn, StringBuilder sb){
		sb.append(value);
	}
	
	/**
	 * The limit is exactly the constant's length, so a component is never padded or cut by it.
	 */
	@Override public int lengthLimit(){
		return value.length();
	}
	
	@Override public boolean hasValue( Transaction txn ){ return true; }

	@Override public boolean assignValue(Transaction txn, StringBuilder sb) {
		sb.append(value);
		return true;
	}
}

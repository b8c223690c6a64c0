/*
 * Supplies a value taken from a single message field, for use as a key, as a component of sums and
 * compound values, or as an assignable value. The field is resolved by name in start, unless a
 * Field object was given to the constructor. Both assignValue forms return false and leave their
 * target unchanged when the source field is missing. Otherwise they copy the value into the target
 * field or append its trimmed text to the builder.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;

public class FieldValue extends AssignableValue.Abstract implements KeySet.Key, SumValue.ComponentValue, CompoundValue.ComponentValue, DelimitedCompoundValue.ComponentValue {

	private final String fieldName;
	protected Field field;

	@ConstructorProperties({"field"})
	public FieldValue(String field) {
		this.fieldName = field;
	}

	public FieldValue(Field field) {
		this.fieldName = field.name;
		this.field = field;
	}
	
	@Override
	public void start(StartContext ctx) {
		field = ctx.getMessageApiEncoding().api.getField(fieldName);
	}

	public boolean assignValue(Transaction txn, Field targetField) {
		if (field.isMissing(txn)) return false;
		targetField.encodeValue(field, txn);
		return true;
	}

	@Override
	public void appendWide(Transaction txn, StringBuilder sb) {
		field.decodeWide(txn, sb);
	}

	@Override
	public void appendTrim(Transaction txn, StringBuilder sb) {
		field.decodeTrim(txn, sb);
	}

	@Override
	public int lengthLimit() {
		// A key's length limit is the field's declared length.
		return field.length;
	}

	@Override
	public boolean hasValue(Transaction txn) {
		return !field.isMissing(txn);
	}

	@Override
	public boolean assignValue(Transaction txn, StringBuilder sb) {
		if (field.isMissing(txn)) return false;
		field.decodeTrim(txn, sb);
		return true;
	}

	@Override
	public double doubleValue(Transaction txn) {
		return field.getDouble(txn);
	}

}

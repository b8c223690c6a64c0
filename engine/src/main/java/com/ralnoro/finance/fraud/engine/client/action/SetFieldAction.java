/*
 * Assigns a fixed AssignableValue, a long or a string, to the target field of each transaction,
 * optionally only where the field is missing; the value is started along with the action.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

/**
 * allow setting a field to an AssignableValue
 *
 */
public class SetFieldAction extends FieldAction {

	protected final AssignableValue value;
	private boolean overwrite = true;
	
	@ConstructorProperties({"field", "value"})
	public SetFieldAction(String field, AssignableValue value) {
		super(field);
		this.value = value;
	}
	
	@ConstructorProperties({"field", "longValue"})
	public SetFieldAction(String field, long value) {
		this(field, new LongValue(value));
	}
	
	@ConstructorProperties({"field", "stringValue"})
	public SetFieldAction(String field, String value) {
		this(field, new StringValue(value));
	}

	public void setOverwrite(boolean b) {
		this.overwrite = b;
	}

	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		value.start(ctx);
	}
	
	@Override
	public void execute(Transaction txn) {
		// With overwrite set to false, a field that already holds data keeps it and the value is
		// not assigned.
		if (overwrite || targetField.isMissing(txn)) {
			value.assignValue(txn, targetField);
		}
	}
}

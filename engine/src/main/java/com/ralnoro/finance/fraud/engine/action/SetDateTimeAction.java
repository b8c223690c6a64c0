package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.action.FieldAction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

/**
 * Assigns the field name a dateTime value of the current time.
 */
public class SetDateTimeAction extends FieldAction {

	/**
	 * The minimum information required to instantiate this object.
	 * 
	 * @param field
	 *            a virtual field name
	 */
	@ConstructorProperties("field")
	public SetDateTimeAction(final String field) {
		super(field);
	}

	/**
	 * Sets the targetField of the transaction.
	 * 
	 * @param txn
	 *            transaction. Cannot be null.
	 */
	@Override
	public void execute(final Transaction txn) {
		// Uses wall-clock milliseconds since the Unix epoch, so values follow system clock changes
		// and successive transactions need not get increasing times.
		targetField.encodeMilliTime(txn, System.currentTimeMillis());
	}
}

/*
 * Sums a list of component values into a double field, skipping any component that has no value
 * for the transaction. start is passed on to each component, and the field is written only when at
 * least one component has a value.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;

public class SumValue implements AssignableValue {
	private final ComponentValue[] values;

	@ConstructorProperties("values")
	public SumValue(ComponentValue... values) {
		this.values = values;
	}

	@Override
	public void start(StartContext ctx) {
		for (ComponentValue value : values) {
			value.start(ctx);
		}
	}

	@Override
	public boolean assignValue(Transaction txn, Field field) {
		// The outer loop only looks for the first component with a value. Once one is found, the
		// inner loop adds the remaining present ones and returns. With {absent, 2, absent, 3} the
		// field gets 5.0, and when none are present nothing is written and the result is false.
		int i = 0, e = values.length;
		while (i < e) {
			ComponentValue value = values[i++];
			if (value.hasValue(txn)) {
				double d = value.doubleValue(txn);
				while (i < e) {
					value = values[i++];
					if (value.hasValue(txn)) {
						d += value.doubleValue(txn);
					}
				}
				field.setDouble(txn, d);
				return true;
			}
		}
		return false;
	}

	public static interface ComponentValue extends AssignableValue {
		double doubleValue(Transaction txn);

		boolean hasValue(Transaction txn);
	}
}

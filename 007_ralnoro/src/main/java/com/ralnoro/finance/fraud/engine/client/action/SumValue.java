/*
 * Adds up the numeric values of its components into one field as a double, skipping components
 * that have no value. start is passed on to every component.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;

public class SumValue implements AssignableValue {
	
	public interface ComponentValue extends AssignableValue {
		double doubleValue(Transaction txn);
		boolean hasValue(Transaction txn);
	}
	
	private final ComponentValue[] values;	
	
	@ConstructorProperties("values")
	public SumValue(ComponentValue...values){
		this.values = values;
	}

	@Override public void start(StartContext ctx){
		for (ComponentValue val : values)
			val.start(ctx);
	}
	
	/**
	 * The first component with a value seeds the sum and the rest that have values are added; for
	 * example 2, a missing value and 3.5 give 5.5. If none has a value, including an empty array,
	 * the field is left alone and false is returned.
	 */
	@Override public boolean assignValue(Transaction txn, Field field) {
		int i=0, count = values.length;
		while (i<count){
			ComponentValue value = values[i++];
			if (value.hasValue(txn)){
				double sum = value.doubleValue(txn);
				while (i<count){
					value = values[i++];
					if (value.hasValue(txn))
						sum += value.doubleValue(txn);
				}
				field.encodeDouble(txn, sum);
				return true;
			}
		}
		return false;
	}

}

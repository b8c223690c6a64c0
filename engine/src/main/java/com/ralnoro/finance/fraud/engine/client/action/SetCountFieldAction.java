/*
 * Writes a shared, thread-safe counter into the target field, wrapping it so the written value is
 * never above maxValue.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class SetCountFieldAction extends FieldAction {

	private static final Logger logger = Logger.getLogger(SetCountFieldAction.class);
	private final AtomicInteger counter = new AtomicInteger(0);
	private int maxValue = 99999999;
	
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}
	
	@ConstructorProperties({"field"})
	public SetCountFieldAction(String field) {
		super(field);
	}

	@Override
	public void execute(Transaction txn) {
		int val = counter.incrementAndGet();
		// With the default 99999999, the call that draws exactly 99999999 writes it and resets the
		// counter, so the next call writes 1; any larger draw is skipped by drawing again.
		while (val >= maxValue) {
			if (val == maxValue) {
				counter.set(0);
				logger.info(this.targetField.name + " counter rolled over (maxValue="+maxValue+")");
				break;
			}
			val = counter.incrementAndGet();
		}
		targetField.setLong(txn, val);
	}
}

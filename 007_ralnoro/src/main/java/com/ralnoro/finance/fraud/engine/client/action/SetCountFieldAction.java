/*
 * Stamps each transaction's target field with the next value of a counter shared by all threads.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/** Keeps a counter. On each transaction, the counter is written to a field. */
public class SetCountFieldAction extends FieldAction {
	private static final Logger logger = Logger.getLogger(SetCountFieldAction.class);

	private final AtomicInteger counter = new AtomicInteger(0);
	private int maxValue = 99999999;
	
	public void setMaxValue(int maxValue){ this.maxValue = maxValue; }

	@ConstructorProperties("field")
	public SetCountFieldAction(String field){
		super(field);
	}

	@Override public void execute( Transaction txn ){
		int val = counter.incrementAndGet();
		// Values run from 1 to maxValue and then start again. With maxValue 5, the thread that
		// draws 5 resets the counter to 0 and still writes 5; a thread that draws 6 before the
		// reset keeps incrementing until it draws less than 5.
		while (val >= maxValue){
			if (val == maxValue){ // don't overwrite a counter.set
				counter.set(0);
				logger.info(targetField.name + " counter rolled over (maxValue=" + maxValue + ")");
				break;
			}
			val = counter.incrementAndGet();
		}
		targetField.encodeLong(txn, val);
	}
}

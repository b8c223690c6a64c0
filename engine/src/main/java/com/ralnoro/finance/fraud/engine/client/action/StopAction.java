/*
 * Counts transactions and calls Pumper.terminate once the count reaches threshold; every later
 * call terminates again too.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.tools.Pumper;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class StopAction extends Action {
	
	public static final Logger logger = LogManager.getLogger(StopAction.class);
	
	protected final AtomicInteger seen = new AtomicInteger(0);
	/**
	 * The default of 1 halts on the very first transaction; setThreshold changes it.
	 */
	protected int threshold = 1;

	// used by derived classes
	protected StopAction() {
	}
	
	@Override
	public void execute(Transaction txn) {
		if (this.seen.incrementAndGet()>=this.threshold) {
			logger.info("Delayed halt hit "+this.threshold+" times.  Halting");
			Pumper.terminate();
		}
	}

	public void setThreshold(int value) {
		threshold = value;
	}
}

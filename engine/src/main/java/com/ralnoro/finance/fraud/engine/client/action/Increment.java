/*
 * Counts executions: each execute atomically increments the shared CountStatistic, and accept
 * hands that statistic to a Stat visitor.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class Increment extends Action {

	private final CountStatistic stat;
	
	public Increment(CountStatistic stat) {
		this.stat = stat;
	}
	
	@Override
	public void execute(Transaction txn) {
		stat.value.incrementAndGet();
	}
	
	@Override
	public void accept(Stat.Visitor v) {
		v.visit(stat);
	}

}

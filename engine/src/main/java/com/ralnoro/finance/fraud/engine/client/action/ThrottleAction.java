/*
 * Blocks each transaction until a Guava rate limiter grants a permit, which caps executions per
 * second.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.google.common.util.concurrent.RateLimiter;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class ThrottleAction extends Action {
	/**
	 * Starts at Integer.MAX_VALUE permits per second, so there is no real throttling until
	 * setTargetTps lowers the rate.
	 */
	private final RateLimiter limiter = RateLimiter.create(Integer.MAX_VALUE);

	@Override
	public void execute(Transaction txn) {
		limiter.acquire();
	}

	public void setTargetTps(int targetTps) {
		limiter.setRate(targetTps);
	}
}

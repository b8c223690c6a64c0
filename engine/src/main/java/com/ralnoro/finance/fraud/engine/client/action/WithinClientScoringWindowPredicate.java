/*
 * Passes a transaction while the time it has spent parked stays below a timeout fixed at
 * construction. The transaction must be a ClientTransaction.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.concurrent.TimeUnit;

public class WithinClientScoringWindowPredicate extends Predicate {
	public final long timeout;

	public WithinClientScoringWindowPredicate(long timeout, TimeUnit timeUnit) {
		// Stored in nanoseconds to match getParkedNanos, so 2 SECONDS becomes 2,000,000,000.
		this.timeout = timeUnit.toNanos(timeout);
	}

	@Override
	protected boolean evaluate0(Transaction txn) {
		long elapsed = ((ClientTransaction)txn).getParkedNanos();
		// The comparison is strict, so an elapsed time exactly equal to the timeout fails.
		return elapsed < timeout;
	}
}

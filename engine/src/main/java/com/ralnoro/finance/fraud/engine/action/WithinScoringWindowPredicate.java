package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.Predicate;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Predicate} used for detecting whether the next action should be executed or not. This predicate is used to
 * keep the response of the transaction within a specified time frame.
 */
public class WithinScoringWindowPredicate extends Predicate {
	/** Nanoseconds after which, if the call exceeds them, the predicate fails */
	public final long timeout;

	/**
	 * The minimum information required to instantiate this object.
	 * 
	 * @param timeout
	 *            The amount of units causing the failure.
	 * @param timeUnit
	 *            The unit of time.
	 */
	@ConstructorProperties({ "timeout", "timeUnit" })
	public WithinScoringWindowPredicate(final long timeout, final TimeUnit timeUnit) {
		// Converted once, e.g. 50 MILLISECONDS becomes 50,000,000 ns. Very large values saturate
		// at Long.MAX_VALUE.
		this.timeout = timeUnit.toNanos(timeout);
	}

	/**
	 * Compares the elapsed time with the given timeout. If the time taken for execution is not less than the timeout then
	 * this predicate fails, otherwise it is successful.
	 * 
	 * @param txn
	 *            Cannot be null.
	 * @return true if the flow is within the limits of the timeout value, else false.
	 */
	@Override
	protected boolean evaluate0(final Transaction txn) {
		final long elapsed = ((ServerTransaction) txn).getElapsedNanos();
		// The comparison is strict, so an elapsed time exactly equal to the timeout fails the
		// predicate.
		return elapsed < timeout;
	}
}

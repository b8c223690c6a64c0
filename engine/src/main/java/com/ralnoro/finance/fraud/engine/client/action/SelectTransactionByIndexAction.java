package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple action to generate positive evaluation for transactions with specific indexes. This Action needs the transactions to
 * be evaluated serially. Hence it should only be used if engine is running single threaded.
 */
public class SelectTransactionByIndexAction extends Predicate {

	public int[] transactionIndexes = new int[0];
	private final AtomicInteger counter = new AtomicInteger(-1);
	private int transactionIdx = 0;
	private int curSearchIdx = -1;
	private boolean done = false;

	public SelectTransactionByIndexAction() {
	}

	@Override
	public void start(StartContext ctx) throws Exception {

		// Sorts the array passed to the setter in place.
		Arrays.sort(transactionIndexes);

		// sanity checks and setup
		if (transactionIndexes.length > 0) {
			curSearchIdx = transactionIndexes[0];
			// After sorting, only the first index needs the non-negative check.
			assert curSearchIdx >= 0 : "invalid transactionIndex:" + curSearchIdx;
		} else {
			// With no indexes, every transaction evaluates to false.
			this.done = true;
		}
		super.start(ctx);
	}

	@Override
	protected boolean evaluate0(Transaction txn) {
		if (!this.done) {
			// The counter starts at -1, so the first transaction has index 0.
			final int curTransactionIdx = counter.incrementAndGet();

			// is this the one we are looking for?
			if (curTransactionIdx == curSearchIdx) {

				// update current search index
				this.transactionIdx++;
				if (this.transactionIdx < this.transactionIndexes.length) {
					// Indexes must be distinct. A repeated value fails here; with asserts off it
					// is never matched again, and no later index is selected.
					assert curSearchIdx < this.transactionIndexes[transactionIdx] : "transactionIndexes must be monotomically increasing";
					curSearchIdx = this.transactionIndexes[transactionIdx];
				} else {
					// none left, there is nothing else to do
					this.done = true;
				}
				// TODO: update some stats: transactions selected
				return true;
			}
		}
		// TODO: update some stats: transactions rejected
		return false;
	}

	public void setTransactionIndexes(int[] transactionIndexes) {
		this.transactionIndexes = transactionIndexes;
	}

}

/*
 * Predicate that is true on every span-th evaluation, counted with an atomic counter shared by all
 * threads: with span 3, calls 3, 6 and 9 return true, and a span of 0 throws ArithmeticException.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.concurrent.atomic.AtomicInteger;

public class CountingPredicate extends Predicate {

    private final AtomicInteger count = new AtomicInteger();
    private final int span;

    public CountingPredicate(final int span) {
        this.span = span;
    }

    @Override
    protected boolean evaluate0(final Transaction txn) {
        return count.incrementAndGet() % span == 0;
    }
}

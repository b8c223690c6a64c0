package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides a monotonically increasing value for a field.
 * <p>
 * Use this to provide a value that isn't repeated within the lifetime
 * of this instance.
 */
public class Counter extends AssignableValue.Abstract {

    private final AtomicLong counter = new AtomicLong();

    public void setInitialValue(final long val) {
        counter.set(val);
    }

    @Override
    public boolean assignValue(final Transaction txn, final Field field) {
        // Atomic, so concurrent callers get distinct values; the first value is the initial value
        // plus one, e.g. 100 gives 101.
        field.encodeLong(txn, counter.incrementAndGet());
        return true;
    }

    @Override
    public void print(final ActionPrinter p) {
        p.printString("counter value");
    }

}

/*
 * Defines a value that is started once with a context and then, for each transaction, writes
 * itself into a target field. The nested base class's start only asserts that a context was given.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public interface AssignableValue {

    void start(StartContext ctx);

    /**
     * Returns false when nothing was written, as FieldValue does when its source field is missing.
     */
    boolean assignValue(Transaction txn, Field field);

    /**
     * Base class whose start only asserts that a context was given.
     */
    static abstract class Abstract implements AssignableValue {
        public void start(final StartContext ctx) {
            assert ctx != null;
        }

        public void print(final ActionPrinter p) {
            p.print(getClass().getSimpleName() + " ");
        }
    }

}

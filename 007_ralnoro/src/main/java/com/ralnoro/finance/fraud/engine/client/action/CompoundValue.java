/*
 * Builds a field's text by appending each component's wide form in order, with no separator, into
 * a per-thread StringBuilder, and then encodes that text into the target field. The length limit
 * is the sum of the components' limits, and a value exists only when every component has one.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

/** Assigns a {@code java.lang.StringBuilder} to a {@code com.ralnoro.finance.fraud.transaction.field.Field},
  * by concatenating its {@link ComponentValue}s together. 
  */
public class CompoundValue extends AssignableValue.Abstract implements KeySet.Key {
    /**
     * One builder per thread, so concurrent transactions never write into the same buffer.
     */
    private final static ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

    private final ComponentValue[] componentValues;

    public CompoundValue(ComponentValue... values) {
        componentValues = values;
    }

    public void start(StartContext ctx) {
        for(ComponentValue value : componentValues) {
            value.start(ctx);
        }
    }

    /**
     * Example: components with limits 4 and 6 give 10; with no components the limit is 0.
     */
    public int lengthLimit() {
        int rv = 0;
        for(ComponentValue value : componentValues) {
            rv += value.lengthLimit();
        }
        return rv;
    }

    public boolean assignValue(Transaction txn, Field field) {
        final StringBuilder sb = stringBuilder.get();
        assignValue(txn, sb);
        field.encodeText(txn, sb);
        return true;
    }

    public boolean assignValue(Transaction txn, StringBuilder sb) {
        for(ComponentValue value : componentValues) {
            value.appendWide(txn, sb);
        }
        return true;
    }

    /**
     * Returns false at the first component without a value; with no components it returns true.
     */
    public boolean hasValue(Transaction txn) {
        for(ComponentValue value : componentValues) {
            if(value.hasValue(txn) == false) {
                return false;
            }
        }
        return true;
    }

    public interface ComponentValue extends AssignableValue {
        void appendWide(Transaction txn, StringBuilder sb);
        int lengthLimit();
        boolean hasValue(Transaction txn);
    }
}

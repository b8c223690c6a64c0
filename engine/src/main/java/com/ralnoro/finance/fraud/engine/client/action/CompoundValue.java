/*
 * Builds one value by concatenating the wide text of several component values, in order and with
 * no separator. The text goes into the transaction context's StringBuilder and then into the
 * target field. The value counts as present only when every component has a value, and its length
 * limit is the sum of the components' limits.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class CompoundValue extends AssignableValue.Abstract implements KeySet.Key {

    /**
     * Each component appends its text in wide form, reports its maximum length, and says whether
     * the transaction holds a value for it.
     */
    public static interface ComponentValue extends AssignableValue {

        void appendWide(Transaction txn, StringBuilder sb);

        int lengthLimit();

        boolean hasValue(Transaction txn);

    }

    private final ComponentValue[] componentValues;

    public CompoundValue(final ComponentValue... values) {
        this.componentValues = values;
    }

    @Override
    public void start(final StartContext ctx) {
        for (final ComponentValue value : componentValues) {
            value.start(ctx);
        }
    }

    /**
     * Sums the component limits: components of 4 and 6 give 10.
     */
    public int lengthLimit() {
        int rv = 0;
        for (ComponentValue value : componentValues) {
            rv += value.lengthLimit();
        }
        return rv;
    }

    public boolean assignValue(
            final Transaction txn,
            final Field field) {

        // The builder comes from the transaction context and is filled by the other assignValue
        // before being written to the field.
        final StringBuilder sb = txn.context.getStringBuilder();
        assignValue(txn, sb);
        field.setString(txn, sb);
        return true;
    }

    @Override
    public boolean assignValue(
            final Transaction txn,
            final StringBuilder sb) {

        // Components are appended in constructor order.
        for (ComponentValue value : componentValues) {
            value.appendWide(txn, sb);
        }
        return true;
    }

    @Override
    public boolean hasValue(final Transaction txn) {
        // Stops at the first component without a value; with no components the result is true.
        for (ComponentValue value : componentValues) {
            if (!value.hasValue(txn)) {
                return false;
            }
        }
        return true;
    }

}

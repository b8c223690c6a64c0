/*
 * Joins the trimmed text of several component values with a delimiter and stores the result in a
 * field through the transaction context's StringBuilder. Its length limit counts one delimiter
 * between each pair of components. The value is present only when every component has one.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class DelimitedCompoundValue extends AssignableValue.Abstract implements KeySet.Key {

    public static interface ComponentValue extends AssignableValue {

        void appendTrim(Transaction txn, StringBuilder sb);

        int lengthLimit();

        boolean hasValue(Transaction txn);

    }

    private final ComponentValue[] componentValues;
    private final char delimiter;

    public DelimitedCompoundValue(final char delimiter, final ComponentValue... values) {
        // At least one component is required, because assignValue reads the first one directly;
        // the check runs only with assertions enabled.
        assert values.length > 0;
        this.delimiter = delimiter;
        this.componentValues = values;
    }

    @Override
    public void start(final StartContext ctx) {
        for (final ComponentValue value : componentValues) {
            value.start(ctx);
        }
    }

    public int lengthLimit() {
        // Three components with limits 4, 6 and 2 give 2 delimiters plus 12, so 14.
        int rv = componentValues.length - 1; // for delimiters
        for (final ComponentValue value : componentValues) {
            rv += value.lengthLimit();
        }
        return rv;
    }

    public boolean assignValue(
            final Transaction txn,
            final Field field) {

        final StringBuilder sb = txn.context.getStringBuilder();
        assignValue(txn, sb);
        field.setString(txn, sb);
        return true;
    }

    public boolean assignValue(
            final Transaction txn,
            final StringBuilder sb) {

        // The delimiter goes before every component after the first: "A", "B", "C" with '|' give
        // "A|B|C".
        componentValues[0].appendTrim(txn, sb);
        for (int i = 1, e = componentValues.length; i < e; i++) {
            sb.append(delimiter);
            componentValues[i].appendTrim(txn, sb);
        }

        return true;
    }

    @Override
    public boolean hasValue(final Transaction txn) {
        for (ComponentValue value : componentValues) {
            // Returns false at the first component without a value.
            if (!value.hasValue(txn)) {
                return false;
            }
        }
        return true;
    }

}

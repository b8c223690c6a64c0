/*
 * Joins each component's trimmed text with a single delimiter character between neighbours, and
 * then encodes the result into the target field through a per-thread StringBuilder. The length
 * limit adds one character per delimiter to the components' limits, and a value exists only when
 * every component has one.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

/** Assigns a {@code java.lang.StringBuilder} to a {@code com.ralnoro.finance.fraud.transaction.field.Field}
  * by concatenating its {@link ComponentValue}s together, using a delimiter.
  */
public class DelimitedCompoundValue extends AssignableValue.Abstract implements KeySet.Key {
    private final static ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

    private final ComponentValue[] componentValues;
    private final char delimiter;

    public DelimitedCompoundValue(char delimiter, ComponentValue... values) {
        // At least one component is required, because assignValue always reads the first one.
        assert values.length > 0;
        this.delimiter = delimiter;
        componentValues = values;
    }

    public void start(StartContext ctx) {
        for(ComponentValue value : componentValues) {
            value.start(ctx);
        }
    }

    public int lengthLimit() {
        // One delimiter goes between each pair of neighbours. Example: limits 4, 2 and 6 give 2 +
        // 12 = 14.
        int rv = componentValues.length - 1;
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
        // The delimiter is written only between components and never before the first or after the
        // last. Example: "A" and "B" with '|' give "A|B".
        componentValues[0].appendTrim(txn, sb);
        for(int i = 1, e = componentValues.length; i < e; i++) {
            sb.append(delimiter);
            componentValues[i].appendTrim(txn, sb);
        }
        return true;
    }

    public boolean hasValue(Transaction txn) {
        for(ComponentValue value : componentValues) {
            if(value.hasValue(txn) == false) {
                return false;
            }
        }
        return true;
    }

    public interface ComponentValue extends AssignableValue {
        void appendTrim(Transaction txn, StringBuilder sb);
        int lengthLimit();
        boolean hasValue(Transaction txn);
    }
}

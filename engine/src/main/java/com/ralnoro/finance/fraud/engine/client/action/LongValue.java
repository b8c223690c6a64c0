/*
 * A constant long that can be assigned into a field, appended as decimal text, or summed as a
 * double, and that always reports having a value.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class LongValue extends AssignableValue.Abstract
        implements DelimitedCompoundValue.ComponentValue, SumValue.ComponentValue {
    private final long longValue;
    private final String stringValue;

    public LongValue( long value ) {
        this.longValue = value;
        // Text is built once so appendTrim and lengthLimit never reformat; e.g. -42 gives "-42"
        // with length limit 3.
        stringValue = Long.toString( longValue );
    }

    @Override
    public boolean assignValue( Transaction txn, Field field ) {
        field.setLong( txn, longValue );
        return true;
    }

    @Override
    public void appendTrim( Transaction txn, StringBuilder b ) {
        b.append( stringValue );
    }

    @Override
    public int lengthLimit() {
        return stringValue.length();
    }

    @Override
    public boolean hasValue( Transaction txn ) {
        return true;
    }

    @Override
    public double doubleValue( Transaction txn ) {
        return longValue;
    }
}

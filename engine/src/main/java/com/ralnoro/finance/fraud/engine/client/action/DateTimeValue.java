/*
 * Fills a transaction field with the current wall-clock time in milliseconds on each assignment,
 * always reporting success, and prints itself as DateTime.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class DateTimeValue extends AssignableValue.Abstract {

    @Override
    public boolean assignValue(final Transaction txn, final Field field) {
        field.encodeMilliTime(txn, System.currentTimeMillis());
        return true;
    }

    @Override
    public void print(final ActionPrinter p) {
        p.print("DateTime");
    }
}

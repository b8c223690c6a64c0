/*
 * Overwrites a named field with a configured string or long value, first saving the field's
 * current value in a per-thread map keyed by field name. RestoreFieldAction later reads that map
 * to put the saved value back, so an override must run before its restore on the same thread.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.action.AssignableValue;
import com.ralnoro.finance.fraud.engine.client.action.LongValue;
import com.ralnoro.finance.fraud.engine.client.action.SetFieldAction;
import com.ralnoro.finance.fraud.engine.client.action.StringValue;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.Map;

public class OverrideFieldAction extends SetFieldAction {
    
    /**
     * Each thread starts with its own empty map, so transactions on different threads never see
     * each other's saved values. A second override of the same name replaces the earlier saved
     * entry.
     */
    protected static final ThreadLocal<Map<String, AssignableValue>> getOverridenFieldValues = new ThreadLocal<Map<String, AssignableValue>>() {
        @Override
        protected Map<String, AssignableValue> initialValue() {
            return new HashMap<>(16);
        }
    };
    private final boolean stringValue;

    @ConstructorProperties({"field", "stringValue"})
    public OverrideFieldAction(final String name, final String value) {
        super(name, value);
        setOverwrite(true);
        stringValue = true;
    }

    @ConstructorProperties({"field", "longValue"})
    public OverrideFieldAction(final String name, final long value) {
        super(name, value);
        setOverwrite(true);
        stringValue = false;
    }

    @Override
    public void execute(Transaction txn) {
        final AssignableValue value;
        
        if (stringValue) {
            final StringBuilder sb = new StringBuilder();
            targetField.decodeTrim(txn, sb);
            value = new StringValue(sb.toString());
        } else {
            value = new LongValue(targetField.decodeInt(txn));
        }
        getOverridenFieldValues.get().put(name, value);
        super.execute(txn);
    }

}

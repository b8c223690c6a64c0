/*
 * Puts back the value OverrideFieldAction saved for the same field name on this thread. If no
 * value was saved, the field is left as it is.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.action.AssignableValue;
import com.ralnoro.finance.fraud.engine.client.action.FieldAction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class RestoreFieldAction extends FieldAction {

    @ConstructorProperties("field")
    public RestoreFieldAction(final String name) {
        super(name);
    }

    @Override
    public void execute(final Transaction txn) {
        final StringBuilder sb = new StringBuilder();
        targetField.decodeTrim(txn, sb);
        // The saved entry is not removed, so repeated restores reassign the same value.
        final AssignableValue value = OverrideFieldAction.getOverridenFieldValues.get().get(name);
        if (value != null) {
            value.assignValue(txn, targetField);
        }
    }
    

}

/*
 * Base for checks that decide whether they apply to a transaction and alert, reading a field
 * resolved by name in start.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.Alert;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.transaction.field.Field;

public abstract class Bbw {
    private final String fieldName;
    /**
     * Null until start resolves it, so appliesTo in subclasses must only run after start.
     */
    protected Field field;

    protected Bbw(String fieldName) {
        this.fieldName = fieldName;
    }

    public abstract boolean appliesTo(ServerTransaction txn, Alert alert);
    
    public void start(MessageAPIEncoding apie) {
        field = apie.api.getField(fieldName);
    }
}

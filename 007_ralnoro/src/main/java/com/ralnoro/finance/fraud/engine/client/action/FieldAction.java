/*
 * Base for actions that work on one named field, which is resolved to a Field from the run's API
 * in start; targetField stays null until start has run.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.field.Field;

public abstract class FieldAction extends Action {
    protected final String name;
    protected Field targetField;

    protected FieldAction(String targetField) {
        this.name = targetField;
    }

    public void start(StartContext ctx) throws Exception {
        super.start(ctx);
        this.targetField = ctx.getMessageApiEncoding().api.getField(name);
    }

    public String getFieldName() {
        return name;
    }
}

/*
 * Base for actions that write to a named field; start resolves that name to a Field in the message
 * API.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.field.Field;

public abstract class FieldAction extends Action {

    protected final String name;
    protected Field targetField;

    protected FieldAction(String targetField) {
        this.name = targetField;
    }

    @Override
    public void start(final StartContext ctx)
            throws Exception {
        super.start(ctx);
        // targetField is null until this runs, so subclasses call super.start before using it.
        this.targetField = getTargetField(ctx.getMessageApiEncoding().api);
    }

    /**
     * Subclasses can override this to choose the field another way.
     */
    protected Field getTargetField(final MessageAPI api) {
        return api.getField(name);
    }

    public String getFieldName() {
        return name;
    }

}

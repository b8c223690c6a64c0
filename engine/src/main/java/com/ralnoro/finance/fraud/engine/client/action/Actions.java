/*
 * Static helpers that start actions one by one, ignoring null entries.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;

public final class Actions {

    public static void start(final StartContext ctx, final Action... actions) throws Exception {
        // Actions start in array order; an exception stops the rest.
        for (Action action : actions) {
            start(action, ctx);
        }
    }

    public static void start(final Action action, final StartContext ctx) throws Exception {
        if (null != action) {
            action.start(ctx);
        }
    }

    /**
     * Holds only static methods, so no instances are made.
     */
    private Actions() { super(); }

}

/*
 * Runs a fixed sequence of child actions as one action, in array order for each transaction.
 * Start, shutdown and stat visiting are passed on to every child.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.Arrays;

public class ActionList extends Action {

    protected final Action[] actions;

    @ConstructorProperties("actions")
    public ActionList(final Action... actions) {
        // The varargs array is stored as given.
        this.actions = actions;
    }

    @Override
    public void start(StartContext ctx) throws Exception {
        super.start(ctx);
        // Actions.start skips null elements and stops at the first child whose start throws.
        Actions.start(ctx, actions);
    }

    @Override
    public void shutdown() {
        Services.shutdown(actions);
    }

    public void execute(final Transaction txn) {
        // An exception from one child stops the later children for that transaction.
        for (Action action : actions) {
            action.execute(txn);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(actions);
    }

    @Override
    public void accept(final Stat.Visitor v) {
        super.accept(v);
        for (Action action : actions) {
            action.accept(v);
        }
    }

}

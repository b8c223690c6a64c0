/*
 * Walks an action graph so that each action instance, compared by identity, is passed to its
 * accept method once; repeat visits and cycles are skipped.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import java.util.IdentityHashMap;

public class ActionVisitor implements Action.Visitor {

    private final IdentityHashMap<Action, Object> visited = new IdentityHashMap<Action, Object>();

    protected boolean visitable(Action action) {
        return visited.put(action, Action.class) == null;
    }
    
    protected void visit0(Action action) {
        action.accept(this);
    }
    
    @Override
    public final void visit(Action action) {
        if(visitable(action)) {
            visit0(action);
        }
    }

}

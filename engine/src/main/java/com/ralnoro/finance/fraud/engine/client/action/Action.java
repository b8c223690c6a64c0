/*
 * Base of every transaction action. The lifecycle is start with a context, then execute once per
 * transaction, then shutdown. Stat and action visitors, the Spring bean name and printing are
 * optional hooks with empty or simple defaults.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.Transaction;

import org.springframework.beans.factory.BeanNameAware;

public abstract class Action implements Shutdownable, Stat.Visitable, BeanNameAware {

    public interface Visitor {
        void visit(Action action);
    }

    public static final Action[] EMPTY_ACTION_ARRAY = new Action[0];

    /**
     * Shared action that ignores every transaction, for places that need an action but have
     * nothing to run.
     */
    public static final Action NO_OP_ACTION = new Action() {
        public void execute(final Transaction txn) {
            // do nothing
        }
    };

    /**
     * Configuration-time guard: it throws a ConfigurationException naming the property in quotes,
     * and otherwise returns the action unchanged so it can be used inline.
     */
    public static Action notNull(final Action a, final String name) {
        if (a == null) {
            throw new ConfigurationException("\"" + name + "\" cannot be null");
        }
        return a;
    }

    private String beanName;

    protected Action() {}

    @Override
    public void setBeanName(String name) {
        this.beanName = name;
    }

    public String getBeanName() {
        return beanName;
    }

    /**
     * Default does nothing; subclasses that override it call super.start first.
     */
    public void start(final StartContext ctx) throws Exception {}

    public void shutdown() {}

    public abstract void execute(final Transaction txn);

    public void accept(final Stat.Visitor visitor) {}

    /** Visits the actions this action runs; none by default. */
    public void accept(final Action.Visitor visitor) {}

    public void printName(ActionPrinter p) {
        p.print(getClass().getSimpleName() + " ");
    }

    public void print(ActionPrinter p) {
        // Prints the simple class name and a trailing space, then the bean name as the id.
        printName(p);
        p.printId(getBeanName());
    }

}

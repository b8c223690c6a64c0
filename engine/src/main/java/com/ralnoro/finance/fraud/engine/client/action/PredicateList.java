/*
 * Joins several predicates into one answer with AND or OR, and stops early: AND at the first false
 * child, OR at the first true one. start and shutdown are passed on to every child. accept visits
 * this list's own counters first, then each child's.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.Arrays;

public final class PredicateList extends Predicate
{
    private final Predicate [] predicates;

    @ConstructorProperties({"operator", "predicates"})
    public PredicateList(Operation operator, Predicate[] predicates) {
        Configurations.ensureNotEmpty("predicates", predicates);
        Configurations.ensureNoNulls("predicates", predicates);
        // The array is kept by reference, not copied, so later changes to the caller's array
        // change what this list evaluates.
        this.predicates = predicates;
        Configurations.ensureNotNull("operator", operator);
        this.operator = operator;
    }

    @Override
    public void start(StartContext ctx) throws Exception
    {
        Actions.start(ctx, this.predicates);
    }

    @Override
    public void shutdown()
    {
        Services.shutdown(predicates);
    }

    @Override
    protected final boolean evaluate0(Transaction txn) {
        // Children are called through their public evaluate, so each child's invert and counters
        // apply. This list's own invert is applied afterwards to the combined answer.
        return this.operator.evaluate(this.predicates, txn);
    }

    protected Operation operator;

    public static enum Operation
    {
        AND {
            @Override
            protected boolean evaluate(Predicate [] list, Transaction txn)
            {
                // For [true, false, c], AND returns false at the second child, so c is never
                // evaluated and its counters stay unchanged.
                for(Predicate predicate: list)
                    if(!predicate.evaluate(txn))
                        return false;
                return true;
            }
        },
        OR {
            @Override
            protected boolean evaluate(Predicate [] list, Transaction txn)
            {
                // OR returns at the first true child, so the children after it are not evaluated
                // or counted.
                for(Predicate predicate: list)
                    if(predicate.evaluate(txn))
                        return true;
                return false;
            }
        };

        protected abstract boolean evaluate(Predicate [] list, Transaction txn);
    }

    @Override
    public String toString()
    {
        // Prints only the child predicates, not the operator.
        return Arrays.toString(this.predicates);
    }

    @Override
    public void accept(Stat.Visitor v) {
        super.accept(v);
        // Child stats follow this list's own stats in visit order.
        for(Predicate pred: predicates)
            pred.accept(v);
    }
}

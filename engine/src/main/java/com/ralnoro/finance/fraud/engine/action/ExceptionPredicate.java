/*
 * Matches transactions whose failure reason is an instance of a class named at construction,
 * subclasses included; a null failure reason never matches.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.Predicate;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class ExceptionPredicate extends Predicate {

    private final Class<Throwable> clazz;

    @ConstructorProperties({"class"})
    public ExceptionPredicate(String clazz)
            throws ClassNotFoundException {
        super();
        // The class is loaded eagerly, so an unknown name fails at construction with
        // ClassNotFoundException; the cast is unchecked.
        this.clazz = (Class<Throwable>) Class.forName(clazz);
    }


    @Override
    protected boolean evaluate0(Transaction txn) {
        Object failReason = ((ServerTransaction)txn).failureReason;
        return clazz.isInstance(failReason);
    }    
}

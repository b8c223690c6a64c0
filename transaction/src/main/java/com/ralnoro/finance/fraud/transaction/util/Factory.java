package com.ralnoro.finance.fraud.transaction.util;

/**
 * Creates next object.
 * 
 */
public
interface Factory<T> {

    /**
     * Whether each call returns a new object or a reused one is left to the implementation.
     */
    T next();
}

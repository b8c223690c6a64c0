package com.ralnoro.finance.fraud.engine.util;

/**
 * Base class of the queues used by OSE.
 */
public abstract class OSEQueue<T> {
    public int size;

    /**
     * Returns false when the element could not be inserted.
     */
    public abstract boolean offer(T t);
    public abstract T take();
}

package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.client.utils.FastList;

/**
 * A synchronized list that producers add to and a consumer drains in one step.
 */
public class ConcurrentList<E> {
    private final FastList<E> list;

    public ConcurrentList(E[] initial) {
        this.list = new FastList<E>(initial, 0);
    }

    public synchronized void add(E e) {
        list.add(e);
    }

    public synchronized int size() {
        return list.size();
    }

    /** Moves all elements to the end of target, leaving this list empty. */
    @SuppressWarnings("unchecked")
    public synchronized void drain(FastList<E> target) {
        final Object[] a = list.getInternalArray();
        final int n = list.size();
        for (int i = 0; i < n; i++) {
            target.add((E) a[i]);
        }
        list.clear();
    }
}

package com.ralnoro.finance.fraud.engine.util;

/**
 * A bounded FIFO queue over a caller-supplied array; all methods are synchronized.
 */
public class ConcurrentArrayQueue<E> {
    private final E[] backing;
    private int head;
    private int size;

    public ConcurrentArrayQueue(E[] backing) {
        this.backing = backing;
    }

    public synchronized void add(E e) {
        if (size == backing.length) {
            throw new IllegalStateException("queue full: " + size);
        }
        backing[(head + size) % backing.length] = e;
        size++;
    }

    /** @return the oldest element, or null when the queue is empty */
    public synchronized E remove() {
        if (size == 0) {
            return null;
        }
        final E e = backing[head];
        backing[head] = null;
        head = (head + 1) % backing.length;
        size--;
        return e;
    }

    /** Removes and returns all elements, oldest first. */
    public synchronized Object[] drain() {
        final Object[] rv = new Object[size];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = remove();
        }
        return rv;
    }

    public synchronized int size() {
        return size;
    }
}

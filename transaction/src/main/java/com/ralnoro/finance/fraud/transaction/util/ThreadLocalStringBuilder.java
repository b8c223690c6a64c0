package com.ralnoro.finance.fraud.transaction.util;

/**
 * Allows client to set initial length, which defaults to 0.
 * 
 */
public class ThreadLocalStringBuilder extends ThreadLocal<StringBuilder> {

    private volatile int initialLength;

    /**
     * @param len
     * @return this
     */
    public ThreadLocalStringBuilder initialLength(int len) {
        // Only ever grows. It affects only threads whose builder has not been created yet.
        initialLength = Math.max(len, initialLength);
        return this;
    }

    @Override
    protected StringBuilder initialValue() {
        return new StringBuilder(initialLength);
    }

    @Override
    public StringBuilder get() {
        StringBuilder rv = super.get();
        // The same builder is reused per thread; its length is reset to 0, but its capacity is
        // kept.
        rv.setLength(0);
        return rv;
    }

}

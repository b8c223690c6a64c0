package com.ralnoro.finance.fraud.transaction.util;

import java.util.Arrays;

/**
 * Map from a byte to a T.
 */
public class ByteMap<T> {

    private final byte[] keys;
    private final T[] values;

    /**
     * Constructs a map with the keys and values pairs with equal indexes. The keys must be sorted. Duplicate keys
     * are not checked.
     */
    public ByteMap(byte[] keys, T[] values) {
        this.keys = keys;
        this.values = values;
    }

    /**
     * Keys must be sorted ascending as signed bytes, because Arrays.binarySearch compares them
     * that way. For example, 0x80 (-128) sorts before 0x00. Unsorted keys give wrong misses.
     */
    public T get(byte key) {
        int x = Arrays.binarySearch(keys, key);
        return x >= 0 ? values[x] : defaultValue(key);
    }

    /**
     * Called for keys that are absent; subclasses may override it to supply a fallback instead of
     * null.
     */
    protected T defaultValue(byte key) {
        return null;
    }
}

/*
 * Maps long keys to values by binary search over a sorted key array that runs parallel to the
 * value array; a miss goes to defaultValue, which returns null unless overridden.
 */
package com.ralnoro.finance.fraud.transaction.util;

import java.util.Arrays;
import java.util.Comparator;

public class LongMap<T> {

    public interface Function<T> {
        long getLongValue(T value);
    }

    private final long[] keys;
    private final T[] values;

    /**
     * Leaves both arrays null, so get and contains throw NullPointerException unless a subclass
     * overrides them.
     */
    protected LongMap() {
        keys = null;
        values = null;
    }

    /**
     * The keys must already be ascending for binarySearch; the arrays are kept as given, not
     * checked.
     */
    public LongMap(long[] keys, T[] values) {
        assert keys.length != 0;
        assert keys.length == values.length;
        this.keys = keys;
        this.values = values;
    }

    public LongMap(T[] values, final Function<T> fn) {
        assert values.length != 0;

        this.values = values;

        // Sorts the caller's array in place by the key fn gives, then reads the keys back so
        // keys[i] belongs to values[i].
        Arrays.sort(values, new Comparator<T>() {

            @Override
            public int compare(T t1,
                    T t2) {

                long v1 = fn.getLongValue(t1);
                long v2 = fn.getLongValue(t2);

                return Utils.compare(v1, v2);
            }

        });

        int len = values.length;

        keys = new long[len];

        for (int i = 0; i < len; ++i) {
            keys[i] = fn.getLongValue(values[i]);
        }
    }

    public boolean contains(long key) {
        return Arrays.binarySearch(keys, key) >= 0;
    }

    public T get(long key) {
        // With duplicate keys, binarySearch may return any one of the matching indexes.
        int x = Arrays.binarySearch(keys, key);
        if (x < 0) {
            return defaultValue(key);

        }
        return values[x];
    }

    protected T defaultValue(long key) {
        return null;
    }

}

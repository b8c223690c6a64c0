/*
 * Growable array list that compares elements by reference and hands out its backing array. Callers
 * can change size through setSize, set, pop and drain. The clear variants differ in how many
 * backing slots they null.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import java.util.Arrays;

import javax.annotation.CheckForNull;

public class FastList<T> {

    protected T[] array;
    protected volatile int size;

    public FastList(T[] array) {
        this.array = array;
    }

    public FastList(T[] array, int size) {
        this(array);
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the sizes match and each slot up to size holds the same object.
        FastList<T> that = (FastList<T>) o;

        int i = 0, sz = size;
        if (sz != that.size)
            return false;
        for (; i < sz; i++) {
            if (array[i] != that.array[i])
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 13;
        int i = 0, len = size;
        for (; i < len;) {
            hash = 37 * hash + System.identityHashCode(array[i++]);
        }
        return hash;
    }

    public T get(int index) {
        return array[index];
    }

    public boolean remove(T t) {
        for (int i = 0; i < size; i++) {
            if (array[i] == t) {
                // size is decremented before the subtraction, so the count is the number of
                // elements after i: with size 5 and i = 1, three elements shift left. Only the
                // first match is removed.
                System.arraycopy(array, i + 1, array, i, --size - i);
                return true;
            }
        }
        return false;
    }

    public void addToFront(T[] a) {
        final int len = a.length;
        if (size + len > array.length) {
            final int newLen = computeNewLength(len);
            array = Arrays.copyOf(array, newLen);
        }
        // Existing elements move right by len before the new ones fill the front, keeping order:
        // [c, d] with front [a, b] gives [a, b, c, d].
        System.arraycopy(array, 0, array, len, size);
        System.arraycopy(a, 0, array, 0, len);
        size += len;
    }

    public void add(T o) {
        if (size == array.length) {
            final int newLen = computeNewLength(1);
            array = Arrays.copyOf(array, newLen);
        }
        array[size++] = o;
    }

    public void ensureCapacity(int capacity) {
        if (capacity >= array.length) {
            // Also grows when capacity equals the length: length 8 and capacity 8 give 8 + max(0,
            // 4) = 12.
            final int newLen = computeNewLength(capacity - array.length);
            array = Arrays.copyOf(array, newLen);
        }
    }

    public void addAll(FastList<T> list) {
        int listSize = list.size;
        int newSize = size + listSize;
        ensureCapacity(newSize);
        System.arraycopy(list.array, 0, array, size, listSize);
        size = newSize;
    }

    private int computeNewLength(int need) {
        final int oldLen = array.length;
        // Grows by at least half the current length: length 10 needing 1 more becomes 10 + max(1,
        // 5) = 15.
        return oldLen + Math.max(need, oldLen >> 1);
    }

    public Object[] getInternalArray() {
        return array;
    }

    public int size() {
        return size;
    }

    public void clear() {
        clear(size);
    }

    private static void clear(Object[] a, int end) {
        for (int i = 0; i < end; i++) {
            a[i] = null;
        }
    }

    private static int findNull(Object[] a, int beg) {
        final int end = a.length;
        for (int i = beg; i < end; i++) {
            if (a[i] == null)
                return i;
        }
        return end - 1;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void set(int index, T value) {
        if (size <= index) {
            ensureCapacity(index + 1);
            // Setting past the end extends size to index + 1; slots between the old size and index
            // keep whatever they held.
            size = index + 1;
        }
        array[index] = value;
    }

    public void clear(int len) {
        clear(array, len);
        size = 0;
    }

    public void clearAll() {
        clear(array.length);
    }

    public void clearList() {
        // Clears up to the first null at or after size, which reaches stale slots left beyond size
        // by pop, drain or setSize.
        clear(findNull(array, size));
    }

    public T pop() {
        return array[--size];
    }

    public boolean isFull() {
        return size == array.length;
    }

    @CheckForNull
    public T[] drain() {
        final int sz = size;
        if (sz == 0)
            return null;
        size = 0;
        // Returns a copy of the live elements and resets size without nulling the backing slots;
        // returns null rather than an empty array when nothing is held.
        return Arrays.copyOf(array, sz);
    }
}

/*
 * Keeps list elements in a private ArrayList and forwards every List call, plus ensureCapacity and
 * trimToSize, to it. The class does not implement Serializable, so Java serialization of an
 * instance, or of an object graph that holds one in a non-transient field, throws
 * NotSerializableException.
 */
package com.ralnoro.finserv.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This object shields usage of ArrayList from linked lists that contains self- 
 * referencing elements. This is done by not implementing <code>Serializable</code>.    
 */
public class NonSerializableArrayList implements List {

    /**
     * Created by each constructor and never replaced; iterators and subList views returned below
     * read and write this same list.
     */
    private ArrayList _arrayList;

    /**
     * A negative initialCapacity makes ArrayList throw IllegalArgumentException.
     */
    public NonSerializableArrayList(final int initialCapacity) {
        _arrayList = new ArrayList(initialCapacity);
    }

    /**
     * Copies c's elements in its iteration order; a null c throws NullPointerException.
     */
    public NonSerializableArrayList(final Collection c) {
        _arrayList = new ArrayList(c);
    }

    public NonSerializableArrayList() {
        _arrayList = new ArrayList();
    }

    @Override
    public void add(int index, Object element) {
        _arrayList.add(index, element);
    }

    @Override
    public boolean add(Object o) {
        return _arrayList.add(o);
    }

    @Override
    public boolean addAll(int index, Collection c) {
        return _arrayList.addAll(index, c);
    }

    @Override
    public boolean addAll(Collection c) {
        return _arrayList.addAll(c);
    }

    @Override
    public void clear() {
        _arrayList.clear();
    }

    @Override
    public boolean contains(Object o) {
        return _arrayList.contains(o);
    }

    @Override
    public boolean containsAll(Collection c) {
        return _arrayList.containsAll(c);
    }

    public void ensureCapacity(int minCapacity) {
        _arrayList.ensureCapacity(minCapacity);
    }

    /**
     * Equal to any List holding equal elements in the same order, including a plain ArrayList,
     * which matches hashCode below because both use the same element sequence.
     */
    @Override
    public boolean equals(Object obj) {
        return _arrayList.equals(obj);
    }

    @Override
    public Object get(int index) {
        return _arrayList.get(index);
    }

    @Override
    public int hashCode() {
        return _arrayList.hashCode();
    }

    @Override
    public int indexOf(Object o) {
        return _arrayList.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return _arrayList.isEmpty();
    }

    /**
     * Fail-fast: a structural change made other than through this iterator causes
     * ConcurrentModificationException on the next call.
     */
    @Override
    public Iterator iterator() {
        return _arrayList.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return _arrayList.lastIndexOf(o);
    }

    @Override
    public ListIterator listIterator() {
        return _arrayList.listIterator();
    }

    @Override
    public ListIterator listIterator(int index) {
        return _arrayList.listIterator(index);
    }

    @Override
    public Object remove(int index) {
        return _arrayList.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        return _arrayList.remove(o);
    }

    @Override
    public boolean removeAll(Collection c) {
        return _arrayList.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection c) {
        return _arrayList.retainAll(c);
    }

    @Override
    public Object set(int index, Object element) {
        return _arrayList.set(index, element);
    }

    @Override
    public int size() {
        return _arrayList.size();
    }

    /**
     * A view over the backing list, so changes through it change this list.
     */
    @Override
    public List subList(int fromIndex, int toIndex) {
        return _arrayList.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        return _arrayList.toArray();
    }

    /**
     * If a is too short, a new array of a's runtime type is returned; if longer, the slot after
     * the last element is set to null.
     */
    @Override
    public Object[] toArray(Object[] a) {
        return _arrayList.toArray(a);
    }

    @Override
    public String toString() {
        return _arrayList.toString();
    }

    /**
     * Only shrinks spare capacity to size; contents are unchanged.
     */
    public void trimToSize() {
        _arrayList.trimToSize();
    }

}

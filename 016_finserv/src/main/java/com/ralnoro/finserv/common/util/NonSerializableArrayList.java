/*
 * Offers a full raw List backed by a private ArrayList, with every method forwarding to it, while
 * the class itself does not implement Serializable. Writing an object graph that holds one through
 * Java serialization therefore fails with NotSerializableException unless the field holding it is
 * transient. Besides the List interface it also exposes ensureCapacity and trimToSize from
 * ArrayList.
 */
package com.ralnoro.finserv.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Raw List and Collection types are used throughout, so generic warnings are silenced for the
 * whole class.
 */
@SuppressWarnings("rawtypes")
public class NonSerializableArrayList implements List {

    private ArrayList _arrayList;

    public NonSerializableArrayList(int initialCapacity) {
        _arrayList = new ArrayList(initialCapacity);
    }

    @SuppressWarnings("unchecked")
    public NonSerializableArrayList(Collection c) {
        // Copies the elements of c at construction, so later changes to c are not seen; a null c
        // throws NullPointerException.
        _arrayList = new ArrayList(c);
    }

    public NonSerializableArrayList() {
        _arrayList = new ArrayList();
    }

    public void add(int index, Object element) {
        _arrayList.add(index, element);
    }

    public boolean add(Object o) {
        return _arrayList.add(o);
    }

    public boolean addAll(int index, Collection c) {
        return _arrayList.addAll(index, c);
    }

    public boolean addAll(Collection c) {
        return _arrayList.addAll(c);
    }

    public void clear() {
        _arrayList.clear();
    }

    public boolean contains(Object o) {
        return _arrayList.contains(o);
    }

    public boolean containsAll(Collection c) {
        return _arrayList.containsAll(c);
    }

    public void ensureCapacity(int minCapacity) {
        _arrayList.ensureCapacity(minCapacity);
    }

    @Override
    public boolean equals(Object obj) {
        // Delegating keeps the List contract: this list equals any List, including a plain
        // ArrayList, with the same elements in the same order, and hashCode below agrees.
        return _arrayList.equals(obj);
    }

    public Object get(int index) {
        return _arrayList.get(index);
    }

    @Override
    public int hashCode() {
        return _arrayList.hashCode();
    }

    public int indexOf(Object o) {
        return _arrayList.indexOf(o);
    }

    public boolean isEmpty() {
        return _arrayList.isEmpty();
    }

    public Iterator iterator() {
        return _arrayList.iterator();
    }

    public int lastIndexOf(Object o) {
        return _arrayList.lastIndexOf(o);
    }

    public ListIterator listIterator() {
        return _arrayList.listIterator();
    }

    public ListIterator listIterator(int index) {
        return _arrayList.listIterator(index);
    }

    public Object remove(int index) {
        return _arrayList.remove(index);
    }

    public boolean remove(Object o) {
        return _arrayList.remove(o);
    }

    public boolean removeAll(Collection c) {
        return _arrayList.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        return _arrayList.retainAll(c);
    }

    public Object set(int index, Object element) {
        return _arrayList.set(index, element);
    }

    public int size() {
        return _arrayList.size();
    }

    /**
     * Returns a view backed by the inner list, so changes through it change this list; the view
     * comes from the ArrayList and is not a NonSerializableArrayList.
     */
    public List subList(int fromIndex, int toIndex) {
        return _arrayList.subList(fromIndex, toIndex);
    }

    public Object[] toArray() {
        return _arrayList.toArray();
    }

    public Object[] toArray(Object[] a) {
        return _arrayList.toArray(a);
    }

    @Override
    public String toString() {
        return _arrayList.toString();
    }

    public void trimToSize() {
        _arrayList.trimToSize();
    }
}

/*
 * Holds an ordered list of Tab objects by forwarding each List operation to a private ArrayList,
 * and adds a one-way initialized flag. Callers fill the list with add, then call init so that
 * isInitialized reports true; no method here resets the flag. Both the list and the flag are
 * transient, so default serialization writes neither of them.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TabList implements List<Tab>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Backing store for every delegated call; each constructor creates it.
	 */
	private transient ArrayList<Tab> _arrayList;
	
	/**
	 * Null until init is called; a deserialized instance also has null here, because the field is
	 * transient.
	 */
	private transient Boolean _initialized;

	/**
	 * Constructors
	 */
	public TabList(int initialCapacity) {
		_arrayList = new ArrayList<Tab>(initialCapacity);
	}

	public TabList(Collection<Tab> c) {
		_arrayList = new ArrayList<Tab>(c);
	}

	public TabList() {
		_arrayList = new ArrayList<Tab>();
	}

	/**
	 * Java methods
	 */

	public boolean add(Tab o) {
		return _arrayList.add(o);
	}

	public boolean addAll(Collection<? extends Tab> c) {
		return _arrayList.addAll(c);
	}

	public void clear() {
		_arrayList.clear();
	}

	public boolean contains(Object o) {
		return _arrayList.contains(o);
	}

	public boolean containsAll(Collection<?> c) {
		return _arrayList.containsAll(c);
	}

	/**
	 * Delegation makes a TabList equal to any List holding the same tabs in the same order, such
	 * as an ArrayList of those tabs, and hashCode follows the same List contract.
	 */
	public boolean equals(Object obj) {
		return _arrayList.equals(obj);
	}

	public int hashCode() {
		return _arrayList.hashCode();
	}

	public int indexOf(Object o) {
		return _arrayList.indexOf(o);
	}

	public boolean isEmpty() {
		return _arrayList.isEmpty();
	}

	public Iterator<Tab> iterator() {
		return _arrayList.iterator();
	}

	public int lastIndexOf(Object o) {
		return _arrayList.lastIndexOf(o);
	}

	public ListIterator<Tab> listIterator() {
		return _arrayList.listIterator();
	}

	public boolean remove(Object o) {
		return _arrayList.remove(o);
	}

	public boolean removeAll(Collection<?> c) {
		return _arrayList.removeAll(c);
	}

	public boolean retainAll(Collection<?> c) {
		return _arrayList.retainAll(c);
	}

	public int size() {
		return _arrayList.size();
	}

	public Object[] toArray() {
		return _arrayList.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return _arrayList.toArray(a);
	}

	public void add(int index, Tab element) {
		_arrayList.add(index, element);
	}

	public boolean addAll(int index, Collection<? extends Tab> c) {
		return _arrayList.addAll(index, c);
	}

	/**
	 * ensureCapacity and trimToSize go beyond the List interface and only tune the backing
	 * ArrayList's storage.
	 */
	public void ensureCapacity(int minCapacity) {
		_arrayList.ensureCapacity(minCapacity);
	}

	public Tab get(int index) {
		return _arrayList.get(index);
	}

	public ListIterator<Tab> listIterator(int index) {
		return _arrayList.listIterator(index);
	}

	public Tab remove(int index) {
		return _arrayList.remove(index);
	}

	public Tab set(int index, Tab element) {
		return _arrayList.set(index, element);
	}

	/**
	 * Returns a view backed by the internal list, so changes made through it change this TabList.
	 */
	public List<Tab> subList(int fromIndex, int toIndex) {
		return _arrayList.subList(fromIndex, toIndex);
	}

	public void trimToSize() {
		_arrayList.trimToSize();
	}

	public String toString() {
		return _arrayList.toString();
	}

	
	/**
	 * Business methods
	 */
	
	public boolean isInitialized(){
		// A null flag counts as not initialized; only the Boolean.TRUE stored by init yields true.
		return ((_initialized != null) && (_initialized == Boolean.TRUE));
		
	}
	
	public void init(){
		_initialized = Boolean.TRUE;
	}
}

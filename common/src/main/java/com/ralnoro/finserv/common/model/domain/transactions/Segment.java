/*
 * A thread-safe String-keyed map that upper-cases keys on put unless built with lowerCase, and
 * records the Transaction it belongs to.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class Segment extends ConcurrentHashMap<String, Object> implements Serializable {

	private static final long serialVersionUID = 6312675409391084953L;
	
	private boolean lowerCase = false;
	
	private Transaction parent;

	public Segment() {
		this(null);
	}
	
	public Segment(Transaction parent) {
		if (parent != null)
			parent.addFixedSegment(this);
	}

	public Segment(boolean lowerCase) {
		this.lowerCase = lowerCase;
	}
	
	@Override
	public Object put(String key, Object value) {
		key = getKey(key);
		return super.put(key, value);
	}

	public Transaction getParent() {
		return parent;
	}

	void setParent(Transaction parent) {
		if (parent != null)
			this.parent = parent;
	}

	/**
	 * Only put normalizes keys; get and containsKey use the key as given, so after put("smh_x")
	 * the entry is found only under "SMH_X".
	 */
	protected String getKey(String key) {
		if (key != null && !this.lowerCase)
			return key.toUpperCase();
		return key;
	}
}

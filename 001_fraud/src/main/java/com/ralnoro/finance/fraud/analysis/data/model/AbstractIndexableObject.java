/*
 * Base for indexable records whose metadata (id, operation type, index, type and any other key)
 * lives in one string map keyed by MetaKeys names. Setters put into the map and return this so
 * calls can be chained; getters return null for a key never set.
 */
package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class AbstractIndexableObject<V> implements Indexable<V>{

	private final Map<String, String> meta;
	
	public AbstractIndexableObject() {
		this.meta = new LinkedHashMap<String, String>();
	}

	/**
	 * Keeps the given map itself rather than a copy, so later changes made by the caller show up
	 * here.
	 */
	public AbstractIndexableObject(final Map<String, String> meta) {
		this.meta = meta;
	}

	@Override
	public String id() {
		
		return meta.get(MetaKeys._ID.name());
	}
	
	public AbstractIndexableObject<V> id(final String id) {
		this.meta.put(MetaKeys._ID.name(), id);
		return this;
	}

	@Override
	public String meta(String key) {
		return this.meta.get(key);
	}

	public AbstractIndexableObject<V> meta(String key, String value) {
		this.meta.put(key, value);
		return this;
	}
	
	public AbstractIndexableObject<V> optype(final String optype) {
		meta.put(Indexable.MetaKeys._OPTYPE.name(), optype);
		return this;
	}

	public String optype() {
		return meta.get(Indexable.MetaKeys._OPTYPE.name());
	}
	
	
	public AbstractIndexableObject<V> index(final String index) {
		meta.put(Indexable.MetaKeys._INDEX.name(), index);
		return this;
	}

	public String index() {
		return meta.get(Indexable.MetaKeys._INDEX.name());
	}
	
	public AbstractIndexableObject<V> type(final String type) {
		meta.put(Indexable.MetaKeys._TYPE.name(), type);
		return this;
	}

	public String type() {
		return meta.get(Indexable.MetaKeys._TYPE.name());
	}
	
	/**
	 * Returns the live map, so writes by a subclass change this object's metadata.
	 */
	protected Map<String, String> meta() {
		return meta;
	}
}

/*
 * Holds one row as an ordered map of field values that callers use directly as a Map, while the
 * superclass keeps the index metadata. Writes go through put, which upper-cases keys unless
 * lowerCase is set. Reads, removal and views pass straight to the backing map.
 */
package com.ralnoro.finance.fraud.analysis.data.model;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One row to index: field name to value, with the index metadata (id, type, index) kept apart.
 * Keys are upper-cased on put unless the map was built with lowerCase true.
 */
public class IndexableMap extends AbstractIndexableObject<Map<String, Object>> implements Map<String, Object> {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * LinkedHashMap keeps fields in insertion order, so the JSON output lists them in the order
	 * they were put.
	 */
	private final Map<String, Object> fields;
	private final boolean lowerCase;

	public IndexableMap() {
		this(false);
	}

	public IndexableMap(boolean lowerCase) {
		super();
		this.lowerCase = lowerCase;
		this.fields = new LinkedHashMap<>();
	}

	/**
	 * Copies the fields and the metadata of the given map.
	 */
	public IndexableMap(IndexableMap copy) {
		// Both maps are copied shallowly, so later puts on either map do not reach the other, but
		// mutable values stay shared.
		super(new LinkedHashMap<>(copy.meta()));
		this.lowerCase = copy.lowerCase;
		this.fields = new LinkedHashMap<>(copy.fields);
	}

	@Override
	public Map<String, Object> fields() {
		return fields;
	}

	@Override
	public String toText() throws IOException {
		// Serializes only the fields; the metadata from meta() is left out.
		return MAPPER.writeValueAsString(fields);
	}

	@Override
	public Object toJsonBuilder() throws IOException {
		return MAPPER.valueToTree(fields);
	}

	@Override
	public int size() {
		return fields.size();
	}

	@Override
	public boolean isEmpty() {
		return fields.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		// Lookups do no case folding, so get("amount") misses a key stored as AMOUNT.
		return fields.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return fields.containsValue(value);
	}

	@Override
	public Object get(Object key) {
		return fields.get(key);
	}

	@Override
	public Object put(String key, Object value) {
		// Example: put("amount", 5) stores the key AMOUNT. With lowerCase true the key is kept
		// exactly as given, and a null key passes through unchanged.
		if (key != null && !lowerCase) {
			key = key.toUpperCase();
		}
		return fields.put(key, value);
	}

	@Override
	public Object remove(Object key) {
		return fields.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		for (Map.Entry<? extends String, ? extends Object> e : m.entrySet()) {
			// Each entry goes through put so that copied keys get the same case folding.
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public void clear() {
		fields.clear();
	}

	@Override
	public Set<String> keySet() {
		return fields.keySet();
	}

	@Override
	public Collection<Object> values() {
		return fields.values();
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return fields.entrySet();
	}

	@Override
	public String toString() {
		return meta() + " " + fields;
	}
}

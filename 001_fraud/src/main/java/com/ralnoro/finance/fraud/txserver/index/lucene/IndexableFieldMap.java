/*
 * HashMap of field name to value that upper-cases keys on insert unless it was constructed with
 * lowerCase set to true.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import java.util.HashMap;
import java.util.Map;

public class IndexableFieldMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 3752748882221982302L;
	
	private boolean lowerCase=false;
	public IndexableFieldMap() {
		super();
	}

	public IndexableFieldMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public IndexableFieldMap(int initialCapacity) {
		super(initialCapacity);
	}
	public IndexableFieldMap(Map<? extends String, ? extends Object> m) {
		super();
		putAll(m);
	}
	public IndexableFieldMap(boolean lowerCase) {
		this.lowerCase=lowerCase;

	}

	@Override
	public Object put(String key, Object value) {
		
		// Null keys are stored as given; with lowerCase true, keys are kept exactly as given
		// rather than lowercased.
		if(key!=null && !this.lowerCase){
			key=key.toUpperCase();
		}
		return super.put(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		// Because this goes through put, copied maps, including those passed to the copy
		// constructor, also get their keys upper-cased.
		for (Map.Entry<? extends String, ? extends Object> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

}

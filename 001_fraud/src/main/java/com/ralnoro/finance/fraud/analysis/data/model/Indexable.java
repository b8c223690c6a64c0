/*
 * Contract for records that can be indexed: an id, string metadata by key, a typed field payload,
 * an emptiness check and a text rendering.
 */
package com.ralnoro.finance.fraud.analysis.data.model;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public interface Indexable<V>{

	
	public enum MetaKeys {
		
		_OPTYPE,
		_INDEX,
		_TYPE,
		_ID,
		_VERSION,
		_TIMESTAMP,
		_TTL,
		_ROUTING,
		_PARENT,
		_SOURCE,
		_JOB;
		
		/**
		 * Builds a new mutable set holding every constant's name, e.g. "_ID" and "_SOURCE".
		 */
		public static Set<String> makeSet() {
			Set<String> set = new HashSet<String>();

			for (MetaKeys k : EnumSet.allOf(MetaKeys.class)) {
				set.add(k.name());
			}

			return set;
		}
	}
	public String id();

	public String meta(String key);

	public V fields();

	public boolean isEmpty();
	
	public String toText() throws IOException;
}

/*
 * Creates index sessions, all sharing the one IndexConfiguration given to the constructor. A
 * default session serves many resources, while a simple session is bound to a single index.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;

public class IndexSessionFactory {

	private final IndexConfiguration config;

	public IndexSessionFactory(IndexConfiguration config) {
		this.config = config;
	}

	/**
	 * Each call builds a new session; nothing is cached.
	 */
	public IndexSession openDefaultSession() {
		return new DefaultIndexSession(config);
	}
	
	/**
	 * The trailing false asks SimpleIndexSession for a read-write DAO; the read variant below
	 * passes true.
	 */
	public <V, PK extends Serializable> SimpleIndexSession<V,PK> openSimpleWriteSession(String schemaName, String name, Class<V> cls) throws IndexException {
		return new SimpleIndexSession<V,PK>(schemaName, name, config, cls, false);
	}

	public <V, PK extends Serializable> SimpleIndexSession<V,PK> openSimpleReadSession(String schemaName, String name, Class<V> cls) throws IndexException {
		return new SimpleIndexSession<V,PK>(schemaName, name, config, cls, true);
	}

	public final IndexConfiguration getIndexConfiguration() {
		return config;
	}
}

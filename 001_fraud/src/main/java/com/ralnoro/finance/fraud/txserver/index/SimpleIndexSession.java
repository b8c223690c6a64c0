/*
 * A session bound to one index that also acts as that index's IndexDAO. Every DAO call is
 * forwarded unchanged to the DAO obtained from the resource chosen at construction, so one object
 * both manages resources, through DefaultIndexSession, and reads or writes data.
 */
package com.ralnoro.finance.fraud.txserver.index;

import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class SimpleIndexSession<V, PK extends Serializable> extends DefaultIndexSession implements IndexDAO<V,PK> {

	private final IndexDAO<V,PK> dao;
	
	/**
	 * The superclass constructor must run before any resource lookup, since the lookups are
	 * DefaultIndexSession methods.
	 */
	public SimpleIndexSession(String schemaName, String name, IndexConfiguration config, Class<V> type, boolean readOnly) throws IndexException {
		super(config);
		// A read-only resource is always fetched first. When readOnly is false, it is replaced by
		// the read-write resource, whose DAO is then used.
		IndexResource<V,PK> ir =  getReadOnlyIndexResource(schemaName, name, type);
		if (!readOnly) {
			ir = getReadWriteIndexResource(schemaName, name, type);
		}
		// The DAO is fixed for the session's life, so every call below reaches the same index and
		// mode.
		this.dao = ir.getIndexDAO();
	}

	@Override
	public V newInstance() throws IndexException {
		return dao.newInstance();
	}

	@Override
	public PK create(V[] newInstances, String... inputFields) throws Exception {
		return dao.create(newInstances, inputFields);
	}

	@Override
	public void update(String queryField, String queryValue, V value, String... inputFields) throws Exception {
		dao.update(queryField, queryValue, value, inputFields);
	}

	@Override
	public void update(String queryField, String queryValue, Collection<V> values, String... inputFields) throws Exception {
		dao.update(queryField, queryValue, values, inputFields);
	}

	@Override
	public void delete(String queryString) throws Exception {
		dao.delete(queryString);
	}

	@Override
	public V read(PK id) {
		return dao.read(id);
	}

	@Override
	public Collection<V> readAll(String... includeFields) throws Exception {
		return dao.readAll(includeFields);
	}

	@Override
	public Collection<V> find(String queryString, String... includeFields) throws Exception {
		return dao.find(queryString, includeFields);
	}

	@Override
	public Class<V> getType() {
		return dao.getType();
	}

	@Override
	public long count(String queryString) throws Exception {
		return dao.count(queryString);
	}

	@Override
	public void commit(Map<String, String> commitUserData) throws IndexException {
		dao.commit(commitUserData);
	}

	@Override
	public void commit() throws IndexException {
		dao.commit();
	}

	@Override
	public LuceneIndex initMetadata(LuceneIndex index) throws Exception {
		return dao.initMetadata(index);
	}

}

/*
 * Defines the data-access contract for one index whose values have type V and keys have type PK.
 * It covers creating values, updating the entries matched by a query field and value, deleting and
 * finding by query string, reading by key, counting, committing with optional user data, and
 * initialising LuceneIndex metadata.
 */
package com.ralnoro.finance.fraud.txserver.index;

import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface IndexDAO<V, PK extends Serializable> {
	V newInstance() throws IndexException;
	PK create(V[] newInstances, String... inputFields) throws Exception;
	void update(final String queryField,  final String queryValue, final V value, final String... inputFields) throws Exception;
	void update(final String queryField,  final String queryValue, final Collection<V> values, final String... inputFields) throws Exception;
	void delete(final String queryString) throws Exception;
	V read(PK id);
	Collection<V> readAll(final String... includeFields) throws Exception;
	Collection<V> find(String queryString, String... includeFields) throws Exception;
	Class<V> getType();
	void commit(Map<String,String> commitUserData) throws IndexException;
	void commit() throws IndexException;
	long count(final String queryString) throws Exception;
	LuceneIndex initMetadata(LuceneIndex index) throws Exception;
}

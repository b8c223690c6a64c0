/*
 * Write-only data access over an Elasticsearch resource. create pushes map values to the
 * resource's bulk processor, and both commit methods delegate to the resource. update and delete
 * call throwUnSupportedOperationException, and the read, find, count and metadata methods return
 * null or zero. The resource must be opened first, because create does nothing while the resource
 * holds no client.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Writes {@link ESIndexableMap} values into an index through the bulk processor of the open
 * {@link ESWritableIndexResource}. Only create is supported.
 */
public class ESWritableIndexDAO<V, PK extends Serializable> extends WritableIndexDAO<V, PK> {

	private final ESWritableIndexResource<V, PK> ir;

	public ESWritableIndexDAO(WritableIndexResource<V, PK> ir, Class<V> type) {
		super(ir, type);
		// The cast needs the resource passed in to be an ESWritableIndexResource; any other
		// WritableIndexResource fails here with a ClassCastException.
		this.ir = (ESWritableIndexResource<V, PK>) ir;
	}

	/**
	 * Always returns null. Values that are not ESIndexableMap are skipped.
	 */
	@Override
	public PK create(V[] newInstances, String... inputFields) throws Exception {
		// A closed resource has no client, so the whole batch is dropped without an error.
		if (ir.getOperations() == null) {
			return null;
		}
		for (V object : newInstances) {
			if (object instanceof ESIndexableMap) {
				ir.getOperations().getBulkProcessorApi().bulkIndex((ESIndexableMap) object);
			}
		}
		return null;
	}

	@Override
	public void update(String query, String multiValueDelimiter, V value, String... inputFields) throws Exception {
		throwUnSupportedOperationException();
	}

	@Override
	public void update(String query, String multiValueDelimiter, Collection<V> values, String... inputFields) throws Exception {
		throwUnSupportedOperationException();
	}

	@Override
	public void delete(String query) throws Exception {
		throwUnSupportedOperationException();
	}

	@Override
	public V read(PK key) {
		return null;
	}

	@Override
	public Collection<V> readAll(String... outputFields) throws Exception {
		return null;
	}

	@Override
	public Collection<V> find(String query, String... fields) throws Exception {
		return null;
	}

	@Override
	public void commit(Map<String, String> commitUserData) throws IndexException {
		// Flushes the pending bulk requests; the resource does not use the commit data.
		ir.commit(commitUserData);
	}

	@Override
	public void commit() throws IndexException {
		ir.commit();
	}

	@Override
	public long count(String query) throws Exception {
		return 0;
	}

	@Override
	public LuceneIndex initMetadata(LuceneIndex indexBuilt) throws Exception {
		return null;
	}
}

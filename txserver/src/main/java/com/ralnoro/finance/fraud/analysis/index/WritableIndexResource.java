/*
 * Abstract read-write index resource: isReadWrite always returns true and isReadOnly false,
 * getIndexDAO asks the index configuration for a read-write DAO, and getFacetDAO asks it for the
 * same doc-values facet DAO kind that ReadableIndexResource uses.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
public abstract class WritableIndexResource<V, PK extends Serializable> extends AbstractIndexResource<V, PK> {

	public WritableIndexResource(String schemaName, String name, IndexConfigAdapter cfg, Class<V> type) {
		super(schemaName, name, cfg, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IndexDAO<V, PK> getIndexDAO() throws IndexException {
		return getIndexConfiguration().newReadWriteIndexDAO(this, getType());
	}

	@Override
	public FacetIndexDAO getFacetDAO() throws IndexException {
		return getIndexConfiguration().newDocValueFacetIndexDAO(this, getType());
	}

	@Override
	public boolean isReadWrite() throws IndexException {
		return true;
	}

	@Override
	public boolean isReadOnly() throws IndexException {
		return false;
	}
}

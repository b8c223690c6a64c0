/*
 * Abstract read-only index resource: isReadOnly always returns true and isReadWrite false, and
 * both DAO factories defer to the index configuration, getIndexDAO asking for a read-only DAO and
 * getFacetDAO for a doc-values facet DAO, each given this resource and its value type.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
public abstract class ReadableIndexResource<V, PK extends Serializable> extends AbstractIndexResource<V, PK> {

	public ReadableIndexResource(String schemaName, String name, IndexConfigAdapter config, Class<V> type) {
		super(schemaName, name, config, type);
	}

	@Override
	public IndexDAO<V, PK> getIndexDAO() throws IndexException {
		return getIndexConfiguration().newReadOnlyIndexDAO(this, getType());
	}

	@Override
	public FacetIndexDAO getFacetDAO() throws IndexException {
		return getIndexConfiguration().newDocValueFacetIndexDAO(this, getType());
	}

	@Override
	public boolean isReadWrite() throws IndexException {
		return false;
	}

	@Override
	public boolean isReadOnly() throws IndexException {
		return true;
	}
}

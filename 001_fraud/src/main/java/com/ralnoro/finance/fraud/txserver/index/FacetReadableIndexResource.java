/*
 * Read-only facet resource that wraps a plain IndexResource. Plain DAO requests go to the wrapped
 * resource, facet DAOs are built by the configuration, it reports read-only, and commits do
 * nothing.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;
import java.util.Map;

public abstract class FacetReadableIndexResource<V, PK extends Serializable> extends AbstractIndexResource<V, PK>
{
	private final IndexResource<V, PK> indexResource;

	public FacetReadableIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> type,
			IndexResource<V, PK> indexResource)
	{
		super(schemaName, name, config, type);
		this.indexResource = indexResource;
	}

	@Override
	public IndexDAO<V, PK> getIndexDAO() throws IndexException
	{
		return this.indexResource.getIndexDAO();
	}
	
	public FacetIndexDAO getFacetTaxoIndexDAO() throws IndexException{
		// Each call asks the configuration for a new facet DAO, bound to this resource and its
		// value class.
		return getIndexConfiguration().newFacetTaxoIndexDAO(this, getType());
	}

	public boolean isReadWrite() throws IndexException
	{
		return false;
	}

	public boolean isReadOnly() throws IndexException
	{
		return true;
	}

	public void commit() throws IndexException
	{
	}

	public void commit(Map<String, String> userCommitData) throws IndexException
	{
	}

}

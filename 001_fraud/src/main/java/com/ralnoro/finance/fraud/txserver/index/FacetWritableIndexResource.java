/*
 * Read-write facet resource that wraps a plain IndexResource, passes DAO requests to it and
 * reports read-write.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;

public abstract class FacetWritableIndexResource<V, PK extends Serializable> extends AbstractIndexResource<V, PK>
{
	private IndexResource<V, PK> indexResource;

	public FacetWritableIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> type,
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

	public boolean isReadWrite() throws IndexException
	{
		return true;
	}

	public boolean isReadOnly() throws IndexException
	{
		return false;
	}

	public void close() throws IndexException
	{
		// Closing closes only the wrapped plain resource; DefaultIndexSession relies on this close
		// when it swaps or releases resources.
		this.indexResource.close();
	}

}

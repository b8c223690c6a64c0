/*
 * Hands out one index resource at a time, built by the IndexConfiguration on demand and reused
 * across calls. Each getter first closes a held resource whose mode or facet kind does not fit,
 * then builds a new one only if none is held. Calling close releases it.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Holds at most one open resource. Asking for the other access mode, or for a facet resource while
 * a plain one is held, closes it first. Otherwise the held resource is returned unchanged, whatever
 * schema, name or type is passed.
 */
public class DefaultIndexSession implements IndexSession
{
	private static final Logger trace = Logger.getLogger(DefaultIndexSession.class);
	
	private IndexResource<?,?> resource;
	private final IndexConfiguration config;

	public DefaultIndexSession(IndexConfiguration config){
		this.config = config;
	}
	
	public <V ,PK extends Serializable> FacetWritableIndexResource<V, PK> getReadWriteFacetIndexResource(String schemaName, String name,
			Class<V> type) 
			throws IndexException
	{
		// For example, a held plain read-only resource is closed and replaced by a taxonomy
		// writable one, while a held FacetWritableIndexResource is kept.
		if(resource != null && (resource.isReadOnly() || !(resource instanceof FacetWritableIndexResource))) close();
		if(resource == null) {
			resource = config.newTaxoWritableResource(schemaName, name, type);
		}
		return (FacetWritableIndexResource<V, PK>) resource;
	}

	public <V ,PK extends Serializable> FacetReadableIndexResource<V, PK> getReadOnlyFacetIndexResource(String schemaName, String name,
			Class<V> type) throws IndexException
	{
		if(resource != null && (resource.isReadWrite() || !(resource instanceof FacetReadableIndexResource))) close();
		if(resource == null) {
			resource = config.newTaxoReadableResource(schemaName, name, type);
		}
		return (FacetReadableIndexResource<V, PK>) resource;
	}
	
	public <V,PK extends Serializable>  IndexResource<V, PK> getReadWriteIndexResource(String schemaName, String name,
			Class<V> type) throws IndexException
	{
		// Only the mode is checked here, so a held facet resource in read-write mode is returned
		// as it is.
		if(resource != null && resource.isReadOnly()) close();
		if(resource == null) {
			resource = config.newWritableResource(schemaName, name, type);
		}
		return ( IndexResource<V, PK>) resource;
	}
	
	public <V,PK extends Serializable> IndexResource<V, PK> getReadOnlyIndexResource(String schemaName, String name,
			Class<V> type) throws IndexException
	{
		if(resource != null && resource.isReadWrite()) close();
			if(resource == null) {
				resource = config.newReadableResource(schemaName, name, type);
			}
			return (IndexResource<V, PK>) resource;
	}
	
	@Override
	public void close()
	{
		if(resource != null){
			try
			{
				resource.close();
				// The field is cleared only after a successful close; if close throws, the error
				// is logged, the field keeps the old resource, and the getters' null check then
				// skips building a new one.
				resource = null;
			}
			catch (IndexException e)
			{
				trace.error(e.getLocalizedMessage(), e);
			}
		}
	}

	
}

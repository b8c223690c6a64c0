/*
 * Abstract base for index DAOs tied to a WritableIndexResource: the constructor hands the value
 * type to AbstractIndexDAO and keeps the resource, and openResource returns resource.open() cast
 * back to the writable type.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
public abstract class WritableIndexDAO<V, PK extends Serializable> extends AbstractIndexDAO<V, PK> {

	/**
	 * The resource with which this DAO was created
	 */
	private final WritableIndexResource<V, PK> resource;

	public WritableIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type) {
		super(type);
		
		this.resource = resource;
	}

	@SuppressWarnings("unchecked")
	public WritableIndexResource<V,PK> openResource() throws IndexException {
		return (WritableIndexResource<V, PK>) resource.open();
	}
}

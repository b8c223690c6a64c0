/*
 * Abstract base for index DAOs bound to a ReadableIndexResource: the constructor hands the value
 * type to AbstractIndexDAO and keeps the resource, and openResource returns resource.open() cast
 * back to the readable resource type.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
public abstract class ReadableIndexDAO<V, PK extends Serializable> extends AbstractIndexDAO<V, PK> {
	/**
	 * The resource with which this DAO was created
	 */
	private final ReadableIndexResource<V, PK> resource;

	public ReadableIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type) {
		super(type);
		
		this.resource = resource;
	}
	
	
	@SuppressWarnings("unchecked")
	public ReadableIndexResource<V, PK> openResource() throws IndexException {
		return (ReadableIndexResource<V, PK>) resource.open();
	}
}

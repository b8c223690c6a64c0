/*
 * DAO base that keeps the readable resource it was built with and opens it on demand, casting
 * open's result back to the readable type.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;

public abstract class ReadableIndexDAO<V, PK extends Serializable> extends AbstractIndexDAO<V, PK> {
	
	private final ReadableIndexResource<V, PK> resource;

	public ReadableIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> cls) {
		super(cls);
		this.resource = resource;
	}
	
	public ReadableIndexResource<V,PK> openResource() throws IndexException {
		return (ReadableIndexResource<V, PK>) resource.open();
	}
}

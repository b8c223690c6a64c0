/*
 * DAO base that keeps the writable resource it was built with and opens it on demand, casting
 * open's result back to the writable type.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;

public abstract class WritableIndexDAO<V, PK extends Serializable> extends AbstractIndexDAO<V, PK> {
	
	private final WritableIndexResource<V, PK> resource;

	public WritableIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type) {
		super(type);
		this.resource = resource;
	}

	public WritableIndexResource<V, PK> openResource() throws IndexException {
		return (WritableIndexResource<V, PK>) resource.open();
	}
}

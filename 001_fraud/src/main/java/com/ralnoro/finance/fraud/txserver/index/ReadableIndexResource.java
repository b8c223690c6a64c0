/*
 * Read-only resource base that always reports read-only and builds its DAO by passing itself to
 * the configuration's newReadOnlyIndexDAO factory.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;

public abstract class ReadableIndexResource<V, PK extends Serializable> extends AbstractIndexResource<V, PK> {
	
	public ReadableIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> type) {
		super(schemaName, name, config, type);
	}
	
	@Override
	public IndexDAO<V, PK> getIndexDAO() throws IndexException {
		return getIndexConfiguration().newReadOnlyIndexDAO(this, getType());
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

/*
 * Index resource that always reports itself as read-write and asks its index configuration for a
 * read-write DAO bound to this resource and its value type.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;

public abstract class WritableIndexResource<V, PK extends Serializable>
		extends AbstractIndexResource<V, PK> {
	
	
	public WritableIndexResource(String schemaName, String name,
			IndexConfiguration config, Class<V> type) {
		super(schemaName, name, config, type);
	}

	public IndexDAO<V, PK> getIndexDAO() throws IndexException {
		return this.getIndexConfiguration().newReadWriteIndexDAO(this,
				this.getType());
	}

	public boolean isReadWrite() throws IndexException {
		return true;
	}

	public boolean isReadOnly() throws IndexException {
		return false;
	}

}

/*
 * Closeable session that hands out plain and facet index resources, selected by schema name, index
 * name and value type, in either read-only or read-write form.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Closeable;
import java.io.Serializable;

public interface IndexSession extends Closeable {
	<V, PK extends Serializable> IndexResource<V,PK> getReadWriteIndexResource(String schemaName, String name, Class<V> type) throws IndexException;
	<V, PK extends Serializable> IndexResource<V,PK> getReadOnlyIndexResource(String schemaName, String name, Class<V> type) throws IndexException;
	<V, PK extends Serializable> FacetReadableIndexResource<V,PK> getReadOnlyFacetIndexResource(String schemaName, String name, Class<V> type) throws IndexException;
	<V, PK extends Serializable> FacetWritableIndexResource<V,PK> getReadWriteFacetIndexResource(String schemaName, String name, Class<V> type) throws IndexException;
	/**
	 * Redeclared without IOException, so callers can close a session, including in
	 * try-with-resources, without catching a checked exception.
	 */
	@Override
	void close();
}

/*
 * Hands out index resources by schema, name and value class, in read-only or read-write mode,
 * plain or faceted. Callers must close it when done; its close declares no checked exception, so
 * try-with-resources needs no catch for it.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Closeable;
import java.io.Serializable;

public interface IndexSession extends Closeable {
    <V, PK extends Serializable> IndexResource<V, PK> getReadWriteIndexResource(String schemaName, String name, Class<V> type) throws IndexException;

    <V, PK extends Serializable> IndexResource<V, PK> getReadOnlyIndexResource(String schemaName, String name, Class<V> type) throws IndexException;

    <V, PK extends Serializable> FacetReadableIndexResource<V, PK> getReadOnlyFacetIndexResource(String schemaName, String name, Class<V> type) throws IndexException;

    <V, PK extends Serializable> FacetWritableIndexResource<V, PK> getReadWriteFacetIndexResource(String schemaName, String name, Class<V> type) throws IndexException;

    @Override
    void close();
}

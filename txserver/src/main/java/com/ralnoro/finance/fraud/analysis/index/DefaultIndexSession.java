/*
 * Lends one index resource at a time to its caller, asking the config adapter to create it on
 * first request and reusing it on later ones. All four getters share the single resource field:
 * each first closes a held resource whose mode or facet kind clashes, then creates one if none is
 * held, then casts it to the requested generic types. The cast is unchecked, so the V and PK asked
 * for must match those the held resource was built with. Callers must call close when done, since
 * close is the only place the field is cleared.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds at most one open resource. Asking for the other mode, or for a facet resource while a plain
 * one is held, closes the current one first; otherwise the current one is returned unchanged, even
 * when schemaName, name or type differ.
 */
public class DefaultIndexSession implements IndexSession {
    private static final Logger trace = LogManager.getLogger(DefaultIndexSession.class);

    /**
     * The one resource every getter hands out; null when none is held.
     */
    private IndexResource<?,?> resource;
    private final IndexConfigAdapter config;

    public DefaultIndexSession(IndexConfigAdapter config) {
        this.config = config;
    }

    @Override
    public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> getReadWriteFacetIndexResource(String schemaName, String name, Class<V> type) throws IndexException {
        // A plain writable resource fails the instanceof test and is closed here, so a facet
        // writer is created in its place.
        if (resource != null && (resource.isReadOnly() || !(resource instanceof FacetWritableIndexResource))) {
            close();
        }
        if (resource == null) {
            resource = config.newTaxoWritableResource(schemaName, name, type);
        }

        // If close failed above, the old resource is still held and this class cast throws
        // ClassCastException.
        return (FacetWritableIndexResource<V, PK>)resource;
    }

    @Override
    public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> getReadOnlyFacetIndexResource(String schemaName, String name, Class<V> type) throws IndexException {
        if (resource != null && (resource.isReadWrite() || !(resource instanceof FacetReadableIndexResource))) {
            close();
        }
        if (resource == null) {
            resource = config.newTaxoReadableResource(schemaName, name, type);
        }

        return (FacetReadableIndexResource<V, PK>)resource;
    }

    @Override
    public <V, PK extends Serializable> IndexResource<V, PK> getReadWriteIndexResource(String schemaName, String name, Class<V> type) throws IndexException {
        if (resource != null && resource.isReadOnly()) {
            close();
        }
        if (resource == null) {
            resource = config.newWritableResource(schemaName, name, type);
        }

        return (IndexResource<V, PK>)resource;
    }

    @Override
    public <V, PK extends Serializable> IndexResource<V, PK> getReadOnlyIndexResource(String schemaName, String name, Class<V> type) throws IndexException {
        if (resource != null && resource.isReadWrite()) {
            close();
        }
        if (resource == null) {
            resource = config.newReadableResource(schemaName, name, type);
        }

        return (IndexResource<V, PK>)resource;
    }

    @Override
    public void close() {
        if (resource != null) {
            try {
                // The field is cleared only after a successful close; if close throws, the error
                // is just logged and the old resource stays held, so a later getter whose mode
                // clashes tries to close it again.
                resource.close();
                resource = null;
            } catch (IndexException e) {
                trace.error(e.getLocalizedMessage(), e);
            }
        }
    }
}

/*
 * Read-only facet resource that wraps a plain index resource: plain DAO requests go to the wrapped
 * resource, while facet DAO requests ask the config adapter for a facet DAO on every call. It
 * always reports read-only mode, which DefaultIndexSession uses to decide when to close it, and
 * both of its commits do nothing.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;
import java.util.Map;

public abstract class FacetReadableIndexResource<V, PK extends Serializable> extends AbstractIndexResource<V, PK> {
    private final IndexResource<V, PK> indexResource;

    public FacetReadableIndexResource(String schemaName, String name, IndexConfigAdapter config, Class<V> type, IndexResource<V, PK> indexResource) {
        super(schemaName, name, config, type);
        this.indexResource = indexResource;
    }

    @Override
    public IndexDAO<V, PK> getIndexDAO() throws IndexException {
        return indexResource.getIndexDAO();
    }

    @Override
    public FacetIndexDAO getFacetDAO() throws IndexException {
        return getIndexConfiguration().newFacetTaxoIndexDAO(this, getType());
    }

    @Override
    public boolean isReadWrite() throws IndexException {
        return false;
    }

    @Override
    public boolean isReadOnly() throws IndexException {
        return true;
    }

    @Override
    public void commit() throws IndexException {
    }

    @Override
    public void commit(Map<String, String> userCommitData) throws IndexException {
    }
}

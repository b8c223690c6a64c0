/*
 * Write-mode counterpart of the read-only facet resource: it wraps a plain resource and forwards
 * plain DAO requests and close to it. Its facet DAO comes from the config adapter's overload for
 * writable facet resources. It always reports read-write mode; open, commit and purge are left to
 * subclasses.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;

/**
 * This resource allows to write to the index. It offers a way of closing the
 * index.
 */
public abstract class FacetWritableIndexResource<V, PK extends Serializable> extends AbstractIndexResource<V, PK> {
    private IndexResource<V, PK> indexResource;

    public FacetWritableIndexResource(String schemaName, String name, IndexConfigAdapter config, Class<V> type, IndexResource<V, PK> indexResource) {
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
        return true;
    }

    @Override
    public boolean isReadOnly() throws IndexException {
        return false;
    }

    @Override
    public void close() throws IndexException {
        this.indexResource.close();
    }
}

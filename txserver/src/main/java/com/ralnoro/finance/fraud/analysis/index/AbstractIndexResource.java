package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;

/**
 * Abstraction layer that allows to open a Index in write and read mode. The
 * purpose of this class is to provide facilities to commit and close the index.
 *
 * @param <V>
 * @param <PK>
 */
public abstract class AbstractIndexResource<V, PK extends Serializable> implements IndexResource<V, PK>{
    /**
     * Set once in the constructor; the facet resources read config through getIndexConfiguration
     * to build their facet DAOs.
     */
    private final String schemaName;
    private final String name;
    private final IndexConfigAdapter config;
    private final Class<V> type;

    public AbstractIndexResource(String schemaName, String name, IndexConfigAdapter config, Class<V> type) {
        this.schemaName = schemaName;
        this.name = name;
        this.config = config;
        this.type = type;
    }

    public IndexConfigAdapter getIndexConfiguration() {
        return config;
    }

    @Override
    public Class<V> getType(){
        return type;
    }

    public abstract boolean isOpen();

    /**
     * @return the schema name
     */
    public String getSchemaName(){
        return schemaName;
    }

    /**
     * @return the name
     */
    public String getName(){
        return name;
    }

    /**
     * Returns false by default, meaning nothing was destroyed; only an override can report a
     * destroyed index.
     */
    @Override
    public boolean destroy() throws IndexException {
        return false;
    }
}

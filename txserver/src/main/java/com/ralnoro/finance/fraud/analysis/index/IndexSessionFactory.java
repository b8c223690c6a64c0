/*
 * Opens index sessions that share the one config adapter given at construction. The default
 * session picks its resource per request, while a simple session is bound from the start to one
 * schema, name and class in a fixed mode.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.components.SessionFactory;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;

public class IndexSessionFactory extends SessionFactory {
    private IndexConfigAdapter config;

    public IndexSessionFactory(IndexConfigAdapter config) {
        this.config = config;
    }

    public IndexSession openDefaultSession(){
        return new DefaultIndexSession(getIndexConfigAdapter());
    }

    public <V, PK extends Serializable> SimpleIndexSession<V, PK> openSimpleWriteSession(String schemaName, String name, Class<V> cls) throws IndexException {
        // The last argument sets read-only mode: false for this write session, true for the read
        // session below.
        return new SimpleIndexSession<V, PK>(schemaName,
                name,
                getIndexConfigAdapter(),
                cls,
                false);
    }

    public <V, PK extends Serializable> SimpleIndexSession<V, PK> openSimpleReadSession(String schemaName, String name, Class<V> cls) throws IndexException {
        return new SimpleIndexSession<V, PK>(schemaName,
                name,
                getIndexConfigAdapter(),
                cls,
                true);
    }

    /**
     * @return the config
     */
    public IndexConfigAdapter getIndexConfigAdapter() {
        return config;
    }

    @Override
    public String getDefaultSchemaName(String defaultValue) {
        return defaultValue;
    }
}

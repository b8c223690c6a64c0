package com.ralnoro.finance.fraud.analysis.components;

/**
 * By default getDefaultSchemaName returns its argument unchanged, and subclasses may override it.
 */
public abstract class SessionFactory {

    /**
     * @param defaultSchemaName - the default schema name
     * @return the default schema name
     */
    public String getDefaultSchemaName(String defaultSchemaName) {
        return defaultSchemaName;
    }
}

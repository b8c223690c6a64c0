/*
 * Base for index DAOs that keeps the value class given at construction and builds empty values
 * from it by reflection, leaving the rest of IndexDAO to subclasses.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;

public abstract class AbstractIndexDAO<V, PK extends Serializable> implements IndexDAO<V, PK> {
    private Class<V> type;

    public AbstractIndexDAO(Class<V> type) {
        this.type = type;
    }

    @Override
    public Class<V> getType() {
        return type;
    }

    @Override
    public V newInstance() throws IndexException {
        try {
            // Class.newInstance needs an accessible no-argument constructor; any failure,
            // including one thrown by that constructor, is wrapped in IndexException.
            V v = getType().newInstance();
            return v;
        } catch (Exception e) {
            throw new IndexException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Subclasses call this for operations their resource mode does not offer; it always throws.
     */
    protected void throwUnSupportedOperationException() {
        throw new UnsupportedOperationException("Use a correct resource for the operation");
    }
}

/*
 * Index session that is itself an IndexDAO: the constructor picks one index resource from the
 * session's configuration and takes that resource's DAO, and every IndexDAO method then forwards
 * its arguments and result unchanged to that one DAO. Whether writes are possible therefore
 * depends only on which resource was chosen at construction.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class SimpleIndexSession<V, PK extends Serializable> extends DefaultIndexSession implements IndexDAO<V, PK> {
    
    /**
     * Set once in the constructor; all reads, writes, counts, commits and metadata calls go
     * through it.
     */
    private final IndexDAO<V,PK> dao;
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public SimpleIndexSession(String schemaName, String name, IndexConfigAdapter config, Class<V> type, boolean readOnly) throws IndexException {
        super(config);
        // The read-only resource is looked up first in every case and replaced just below when
        // readOnly is false, so readOnly=true takes the DAO from the read-only resource and
        // readOnly=false from the read-write one.
        IndexResource<V, PK> ir = (IndexResource<V, PK>) getReadOnlyIndexResource(schemaName, name, type);
        if (!readOnly) {
            ir = (IndexResource<V, PK>) getReadWriteIndexResource(schemaName, name, type);
        }
        // The DAO kind comes from the chosen resource's getIndexDAO, so the DAO is created only
        // after the resource choice is final.
        this.dao = ir.getIndexDAO();
    }
    
    @Override
    public V newInstance() throws IndexException {
        return dao.newInstance();
    }

    @Override
    public PK create(V[] newInstances, String... inputFields) throws Exception {
        return this.dao.create(newInstances, inputFields);
    }

    @Override
    public void update(String queryField, String queryValue, V value, String... inputFields) throws Exception {
        this.dao.update(queryField, queryValue, value, inputFields);
    }

    @Override
    public void update(String queryField, String queryValue, Collection<V> values, String... inputFields) throws Exception {
        this.dao.update(queryField, queryValue, values, inputFields);
    }

    @Override
    public void delete(String queryString) throws Exception {
        this.dao.delete(queryString);
    }

    @Override
    public V read(PK id) {
        return this.dao.read(id);
    }

    @Override
    public Collection<V> readAll(String... includeFields) throws Exception {
        return this.dao.readAll(includeFields);
    }

    @Override
    public Collection<V> find(String queryString, String... includeFields) throws Exception {
        return this.dao.find(queryString, includeFields);
    }

    @Override
    public Class<V> getType() {
        return this.dao.getType();
    }

    @Override
    public long count(String queryString) throws Exception {
        return this.dao.count(queryString);
    }

    @Override
    public void commit(Map<String, String> commitUserData) throws IndexException {
        this.dao.commit(commitUserData);
    }

    @Override
    public void commit() throws IndexException {
        this.dao.commit();
    }

    @Override
    public LuceneIndex initMetadata(LuceneIndex index) throws Exception {
        return this.dao.initMetadata(index);
    }


}

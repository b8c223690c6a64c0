/*
 * Generic data-access contract over one index, with values of type V keyed by PK: create, update,
 * delete, read and find values, count a field, commit pending changes with or without commit data,
 * and fill in a LuceneIndex's metadata.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface IndexDAO<V,PK extends Serializable> {
    V newInstance() throws IndexException;
    
    /**
     * Takes a whole batch of values; IndexSessionCallback passes each batch here and commits right
     * after.
     */
    PK create(V[] value, String... fields) throws Exception;

    void update(String key, String field, V value, String... fields) throws Exception;

    void update(String key, String field, Collection<V> value, String... fields) throws Exception;

    void delete(String key) throws Exception;

    V read(PK id);

    Collection<V> readAll(String... fields) throws Exception;

    Collection<V> find(String field,String... value) throws Exception;

    Class<V> getType();

    void commit(Map<String, String> commitData) throws IndexException;

    void commit() throws IndexException;

    long count(String field) throws Exception ;

    LuceneIndex initMetadata(LuceneIndex ret) throws Exception;
}

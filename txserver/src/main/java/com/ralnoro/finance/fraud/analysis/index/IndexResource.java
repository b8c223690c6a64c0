package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Period;

/**
 * Abstraction layer that allows to open an Index in write and read mode. The
 * purpose of this class is to provide facilities to commit and close the index.
 * 
 * @param <V>
 * @param <PK>
 */
public interface IndexResource<V, PK extends Serializable> {

    /**
     * With this method you allow to write in a index once it is open.
     * 
     * @return
     * @throws IndexException
     */
    IndexResource<V, PK> open() throws IndexException;

    /**
     * This method will allow you to save changes in the index.
     * 
     * @throws IndexException
     *             exception thrown for controlling the writing on the index.
     */
    void commit() throws IndexException;

    /**
     * This method will allow you to save changes in the index.
     * @param userCommitData
     * @throws IndexException
     */
    void commit(Map<String, String> userCommitData) throws IndexException;
    /**
     * This method allows to close a Lucene 'writting' or 'reading' session.
     * 
     * @throws IndexException
     *             exeption thrown for controling the closing in the index.
     */
    void close() throws IndexException;

    void purge(String field, Period age, int batchBy) throws IndexException;
    void purgeAll(Collection<String> tables) throws IndexException;

    /**
     * The facet resources answer these with constants; DefaultIndexSession uses them to decide
     * whether the open resource must be closed before another mode is opened.
     */
    boolean isReadWrite() throws IndexException;

    boolean isReadOnly() throws IndexException;

    Class<V> getType();

    /**
     * The facet resources delegate this to the plain resource they wrap.
     */
    IndexDAO<V, PK> getIndexDAO() throws IndexException;

    FacetIndexDAO getFacetDAO() throws IndexException;

    /**
     * AbstractIndexResource returns false here unless overridden.
     */
    boolean destroy() throws IndexException;

}

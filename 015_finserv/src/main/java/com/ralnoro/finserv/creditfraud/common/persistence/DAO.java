package com.ralnoro.finserv.creditfraud.common.persistence;

import java.util.List;

/**
 * Data Access Object
 * This interface defines methods to interact with a data repository.
 */
public interface DAO {

    <T> T get(String key, Object input, Class<T> resultType);

    /**
     * Get all results based on a particular key
     * 
     * @param <T>
     * @param key for something to be retrieved
     * @param input for something to be retrieved
     * @param resultType
     * @return
     */
    <T> List<T> getAll(String key, Object input, Class<T> resultType);

    /**
     * Update based on a particular key
     * 
     * @param key for something to be updated
     * @param input for key
     */
    void update(String key, Object input);

    /**
     * Updates for the key, then reads back and returns the resulting object.
     */
    Object updateAndRetrieve(String key, Object input);
    
    /**
     * Returns the number of affected rows. A List argument whose static type is List binds to the
     * List<?> overload below, not this one.
     */
    int updateMultiple(String key, Object input);

    /**
     * Replaces the associations for the key, removing then adding. Returns the combined count of
     * rows removed and added.
     */
    int updateAssociations(String key, Object input);

    /**
     * Update multiple based on a particular key
     * 
     * @param key for something to be updated
     * @param input for key
     */
    int updateMultiple(String key, List<?> input);
    
    /**
     * Create a single object
     * 
     * @param name
     * @param input
     */
    int create(String name, Object input);

    /**
     * Delete based on a particular key
     * 
     * @param name
     * @param input the key to delete (will be passed in to the query)
     */
    void delete(String name, Object input);

    /**
     * Delete a list based on a particular key
     * returns the count of affected records
     * 
     * @param name
     * @param input the key to delete (will be passed in to the query)
     */
    int deleteMultiple(String name, Object input);

    /**
     * Return the Column Metadata for the specified tables.
     * 
     * @param tableNames table names
     * @exception DataAccessRuntimeException on error
     * @return full metadata about the table columns.
     */
    List<ColumnMeta> getColumnMeta(String... tableNames);

    /**
     * Return the repository product name
     * 
     * @return String
     */
    String getProductName();

    /**
     * Set the connection manager to autocommit or not.
     * 
     * @param commit
     */
    void setAutoCommit(boolean commit);

    /**
     * Returns the type identifier of a transaction type based on its acronym.
     * 
     * @param queryName
     * @param parameterObject
     * @param integerClass
     * @return
     */
    Integer getTransactionTypeIdByAcronym(String queryName, Object parameterObject, Class<Integer> integerClass);
}

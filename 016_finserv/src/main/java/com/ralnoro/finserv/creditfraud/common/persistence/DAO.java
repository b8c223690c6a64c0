package com.ralnoro.finserv.creditfraud.common.persistence;

import java.util.List;

/**
 * This interface is used for data access (retrieval, update, creation, and
 * deletion).
 * 
 */
public interface DAO {

    /**
     * Retrieves an object of given type (typically a DTO) using passed message
     * name and query criteria object.
     * 
     * @param messageName
     * @param criteria
     * 
     * @return The return type is the type of object being retrieved.
     */
    public Object retrieve(String messageName, Object criteria) throws DataAccessRuntimeException;

    /**
     * Retrieves a list of objects of given type (typically DTO) using passed
     * message name and query criteria object.
     * 
     * @param messageName
     * @param criteria
     * 
     * @return The List elements will be the type of objects being retrieved.
     */
    public List retrieveList(String messageName, Object criteria) throws DataAccessRuntimeException;

    /**
     * 
     * Updates (generally) a single row using passed message name and
     * row-argument object.
     * 
     * @param messageName
     * @param rowState
     * 
     */
    public void update(String messageName, Object rowState) throws DataAccessRuntimeException;

    /**
     * 
     * Updates (generally) a single row using passed message name and
     * row-argument object then retrieves the changed view of the row.
     * 
     * @param messageName
     * @param rowState
     * 
     * @return The return type is the type of row being retrieved.
     */
    public Object updateAndRetrieve(String messageName, Object rowState)
            throws DataAccessRuntimeException;

    /**
     * Updates multiple rows using passed message name and row-argument object
     * and returns number of rows updated.
     * 
     * @param messageName
     * @param rowState
     * 
     * @return The return type is the number of rows updated.
     */
    public int updateMultiple(String messageName, Object rowState) throws DataAccessRuntimeException;

    /**
     * Updates multiple rows using passed message name and using row-argument
     * objects provided in passed list and returns number of rows updated.
     * 
     * @param messageName
     * @param rowStateList
     * 
     * @return The return type is the number of rows updated.
     */
    public int updateMultiple(String messageName, List rowStateList)
            throws DataAccessRuntimeException;

    /**
     * Creates a row using passed message name and row-argument object and
     * returns the primary key which is newly created.
     * 
     * @param messageName
     * @param rowState
     * 
     * @return The return type is the primary key.
     */
    public Key create(String messageName, Object rowState) throws DataAccessRuntimeException;

    /**
     * Physically deletes (generally) a single row using passed message name and
     * row-argument object.
     * 
     * @param messageName
     * @param rowState
     * 
     */
    public void delete(String messageName, Object rowState) throws DataAccessRuntimeException;

    /**
     * Physically deletes multiple rows using passed message name and
     * row-argument object and return number of rows deleted.
     * 
     * @param messageName
     * @param rowState
     * 
     * @return The return type is the number of rows deleted.
     */
    public int deleteMultiple(String messageName, Object rowState) throws DataAccessRuntimeException;

}

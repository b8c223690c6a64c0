package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Column;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;

import java.util.List;
import java.util.Map;

/**
 * Service for CRUD operations on the Loader Transaction Fields Table.
 */

public interface IncrementalLoaderService
{

	/**
	 * Spring bean name; maps to the class which provides the implementation for
	 * this interface
	 */
	String BEAN_NAME = "updaterService";
	
	/**	 
	 * Returns a list of LoadersInformation instances for the specified
	 * queryElementName.
	 * 
	 * @param queryElementName Name
	 * @return List of LoadersInformation instances
	 * @throws ServiceException for any database errors
	 */
	List getLoaderTransactionFields(String queryElementName,Map<String, String> params) throws ServiceException;
	
	/**	 
	 * Returns a list of filter types for the specified query element name.
	 * 
	 * @param name Name
	 * @return List of filter types
	 * @throws ServiceException for any database errors
	 */
	List<String> getFilterType(String name,Map<String, String> param) throws ServiceException;
	
	/**	 
	 * Returns a list of LoadersInformation instances for the specified
	 * queryElementName.
	 * 
	 * @param queryElementName Name
	 * @return List of LoadersInformation instances
	 * @throws ServiceException for any database errors
	 */
	List getLoaderTransactionFieldsByFilter(String queryElementName,Map<String, String> param) throws ServiceException;
	
	/**
	 * Saves the list of LOV Entries in the table definition
	 * @param LOVEntries List of LOVEntries
	 * @param metatable Table definition for saving LOVEntries
	 * 
	 * @throws ServiceException for any database errors
	 * @throws OptimisticLockException for any optimistic lock errors
	 */	
	public List saveLoaders(List LOVEntries, Table metatable)
		throws ServiceException, OptimisticLockException;
	
	/**	 
	 * Returns a list
	 * 
	 * @return List of Entries
	 * @throws ServiceException for any database errors
	 */
	public List getListOfValues(String s) throws ServiceException;
	
	/**
	 * Returns a list of columns
	 * 
	 * @return List of columns
	 * @throws ServiceException for any database errors
	 */
	List<Column> getColumns(String queryElementName, Map params) 
		throws ServiceException;
	
	/**
	 * Returns a list of enumerated types
	 * 
	 * @return List of enumerated types
	 * @throws ServiceException for any database errors
	 */
	List<String> getEnumTypes() throws ServiceException;
	
    /**
     * Returns a list of enumerated types available
     * 
     * @return List of enumerated types
     * @throws ServiceException for any database errors
     */
    List<String> getAvailableEnumTypes() throws ServiceException;
	
	/**	 * Returns a list of tables
	 * 
	 * @return List of tables
	 * @throws ServiceException
	 * 	 */

	List<Table> getTableDefinitions() throws ServiceException;
	
	/**
	 * Saves the list of LOV Entries in the table definition
	 * @param LOVEntries List of LOVEntries
	 * @param metatable Table definition for saving LOVEntries
	 * 
	 * @throws ServiceException for any database errors
	 * @throws OptimisticLockException for any optimistic lock errors
	 */	
	public void save(List LOVEntries, Table metatable)
		throws ServiceException, OptimisticLockException;
	
    /**	 
     * Returns the number of matching block codes
     * 
     * @return Count of duplicate block codes
     * @throws ServiceException for any database errors
     */
	public Integer checkForDuplicateBlockCodes(String s,Map<String, String> params) throws ServiceException;
    
    /**
     * Runs the fixed checkForBlockCodeReferences query with the given id as its only parameter and
     * returns each result row as a String. An empty list means the query matched nothing for that
     * id. Unlike checkForDuplicateBlockCodes, the caller cannot choose the query. The id is a
     * primitive long, so null cannot be passed.
     */
    public List<String> checkForBlockCodeReferences(long id) throws ServiceException; 
}

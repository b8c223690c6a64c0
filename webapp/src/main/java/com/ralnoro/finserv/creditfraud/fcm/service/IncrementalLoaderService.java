package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Column;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;

import java.util.List;
import java.util.Map;

/**<p>
 * Interface for a set of utility methods for the Updater.
 * </p>
 **/

public interface IncrementalLoaderService
{
  /**
   * Fields in an interface are implicitly public, static and final, so every implementation and
   * caller shares this one constant name.
   */
  final static String BEAN_NAME="updaterService";
  
  /**
   * <p>Return a list of columns for definition source.</p>
   * @param definitionSource
   * @param tableNameMap
   */
  public List getLoaderTransactionFields
  (
    String definitionSource,
    Map<String,String> tableNameMap
  )
    throws ServiceException;
  
  /**
   * <p>Return a list of columns for the definition of the definition source.</p>
   * @param definitionSource
   * @param tableNameMap
   * @throws ServiceException
   */
  public List getLoaderTransactionFieldsByFilter
    (
      String definitionSource,
      Map<String,String> tableNameMap
    )
    throws ServiceException;

  /**
   * <p>Return the names of the filter type.</p>
   * @throws ServiceException
   */
  public List<String> getFilterType
    (
      String definitionSource,
      Map<String,String> tableNameMap
    )
    throws ServiceException;
  
  /**
   * @param fcmTables
   * @param selectedTable
   * @throws ServiceException
   * @throws OptimisticLockException
   */
  public List saveLoaders
  (
    List fcmTables,
    Table selectedTable
  )
    throws ServiceException,
           OptimisticLockException;

  /**
   * <p>Returned the list values found in the given list.</p>
   * @param listName
   * @throws ServiceException
   */
  public List getListOfValues
  (
    String listName
  )
    throws ServiceException;

  /**
   * <p>Returned the list of enumeration names found in the Updater.</p>
   * @throws ServiceException
   */
  public List<String> getEnumTypes()
    throws ServiceException;

  /**
   * <p>Returned the list of enumeration names that are not assigned to a block code.</p>
   *
   * @throws ServiceException
   */
  public List<String> getAvailableEnumTypes() throws ServiceException;

  /**
   * <p>Return the columns for a given list, and info.</p>
   * @param typeList type of loader being displayed.
   * @param info the definition being displayed.
   */
  public List<Column> getColumns(String typeList, Map info)
    throws ServiceException;
  
  /**
   * <p>Returns a list of Table objects that contain the columns for the target definition.</p>
   * @return the table definitions
   * @throws ServiceException
   */
  public List<Table> getTableDefinitions()
    throws ServiceException;
  
  /**
   * @param fcmTables
   * @param table
   * @throws ServiceException
   * @throws OptimisticLockException
   */
  public void save
  (
    List fcmTables,
    Table table
  )
    throws ServiceException,
           OptimisticLockException;
  
  /**
   * Checks for duplicates in the given list.
   *
   * @param selectedEntity type of list that will be checked.
   * @param duplicateMap
   */
  public Integer checkForDuplicateBlockCodes
    (
      String selectedEntity,
      Map<String,String> duplicateMap
    )
    throws ServiceException;

  /**
   * @param largestBlockCodeId
   */
  public List<String> checkForBlockCodeReferences(long largestBlockCodeId)
    throws ServiceException;

  /**
   * @param definitionSource
   * @throws ServiceException
   */
  public boolean isAlertTableField(String definitionSource)
    throws ServiceException;

}

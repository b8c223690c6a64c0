/*
 * Gives the incremental-loader screens read access to loader tables, columns, lists of values and
 * enum types, and writes single loader edits back, all through named DAO queries. Most methods
 * only pass a query name and parameters to _dao and return its rows. save() reads the mode on the
 * first loader in the list to choose between insert, update and delete. The table metadata either
 * supplies that statement or, for the country_code table, save() runs fixed statements for each
 * code form. After a save the mode is cleared on that loader.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.IncrementalLoader;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.LOVEntry;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Spring Service class for Incremental Loaders
 */
public class IncrementalLoaderServiceImpl extends BaseService implements IncrementalLoaderService
{
  protected static final Log log = LogFactory.getLog(QueueServiceImpl.class);
  
  /**
   * Both flags are read once, when the service is built, so a log level changed later is not seen
   * by the guarded calls.
   */
  private final boolean _debugOn = log.isDebugEnabled();
  
  private final boolean _errorOn = log.isErrorEnabled();
  
  @Override
  @SuppressWarnings("rawtypes")
  public List<?> getLoaderTransactionFields(String queryElementName,Map<String,String> params)  throws ServiceException {
    // The caller's query element name picks the statement, and each row comes back as an untyped
    // Object.
    return  _dao.getAll(queryElementName, params, Object.class);
  }
  
  @Override
  public List<String> getFilterType(String name,Map<String,String> param)  throws ServiceException
  {
    return _dao.getAll(name, param, String.class);
  }
  
  @Override
  @SuppressWarnings("rawtypes")
  public List<?> getLoaderTransactionFieldsByFilter(String queryElementName, Map params) throws ServiceException
  {
    // This matches getLoaderTransactionFields except that it takes a raw Map, so parameter values
    // need not be Strings.
    return _dao.getAll(queryElementName, params, Object.class);
  }
  
  @Override
  public List saveLoaders(List loaders, Table metatable ) throws ServiceException, OptimisticLockException
  {
    return null;
  }
  
  @Override
  @SuppressWarnings({"rawtypes"})
  public List getListOfValues(String argCommand) throws ServiceException {
    // The command string is used as the query name, with no parameters.
    return _dao.getAll(argCommand, null, Object.class);
  }
  
  @Override
  @SuppressWarnings("rawtypes")
  public List getColumns(String queryElementName,Map params) throws ServiceException {
    return  _dao.getAll(queryElementName, params, Object.class);
  }
  
  @Override
  public List<String> getEnumTypes()  throws ServiceException
  {
    // Uses a fixed query name and no parameters, and each row is read as a String.
    return _dao.getAll("getEnumTypes", null, String.class);
  }
  
  @Override
  public List<String> getAvailableEnumTypes()  throws ServiceException
  {
    return _dao.getAll("getAvailableEnumTypes", null, String.class);
  }
  
  /**
   * Get list of all incremental loader table definitions
   * @return List<Table>
   */
  @Override
  public List<Table> getTableDefinitions() throws ServiceException {
    // The table definitions returned here supply the insert, update and delete queries that save()
    // runs.
    return _dao.getAll("getTables", null, Table.class);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void save(@SuppressWarnings("rawtypes") List loaders, Table metatable) 
    throws ServiceException, OptimisticLockException {
    
    // Only element 0 of the list is ever read or written, so any further loaders in the list are
    // ignored.
    if(loaders==null || loaders.get(0) == null) {
      throw new ServiceException(new ResourceEntry("Loader Object cannot be null"));
    }
    
    ((IncrementalLoader)loaders.get(0)).setLastUpdatedUser(_authorizationManager.getUsername());
    // A mode other than Add, Edit or Delete runs no statement, but the username is still set and
    // the mode still cleared.
    if (_debugOn)
      log.debug("Updating/Inserting loaders");
    if("Add".equalsIgnoreCase(((IncrementalLoader)loaders.get(0)).getMode()))
    {
      // The statements take a list of parameter objects, so the one loader is wrapped in a
      // one-item list.
      List param = new ArrayList<>();
      param.add(((IncrementalLoader)loaders.get(0)));
      // A country code is stored in three forms, so an add inserts the 2-byte, 3-byte and numeric
      // rows separately; the loader must be an LOVEntry here or the cast fails.
      if("country_code".equals(metatable.getLabel())){
        LOVEntry le= (LOVEntry) param.get(0);
        _dao.updateMultiple("insert2ByteCountryCode", param);
        _dao.updateMultiple("insert3ByteCountryCode", param);
        _dao.updateMultiple("insertNumericCountryCode", param);
    } 
      else{
        _dao.updateMultiple(metatable.getInsertQuery(), param);
      }
    }
    else if("Edit".equalsIgnoreCase(((IncrementalLoader)loaders.get(0)).getMode()))
    {
      List param = new ArrayList<>();
      param.add(((IncrementalLoader)loaders.get(0)));
      if("country_code".equals(metatable.getLabel())){
      // updateFlag is true when the description differs from its previous value, which forces all
      // three code forms to be rewritten.
      boolean updateFlag = !((LOVEntry) loaders.get(0)).getLovDesc().equals(((LOVEntry) loaders.get(0)).getPrevLovDesc());
        // Each form is updated only if its code is non-blank or the description changed; for
        // example, an unchanged description with only a two-byte code updates just the 2-byte row.
        if(!StringUtil.isEmptyIgnoreSpace(((LOVEntry) loaders.get(0)).getTwoByteCode()) || updateFlag){
          _dao.updateMultiple("update2ByteCountryCode", param);
        }
        if(!StringUtil.isEmptyIgnoreSpace(((LOVEntry) loaders.get(0)).getThreeByteCode()) || updateFlag){
          _dao.updateMultiple("update3ByteCountryCode", param);
        }
        if(!StringUtil.isEmptyIgnoreSpace(((LOVEntry) loaders.get(0)).getNumericCode())|| updateFlag){
          _dao.updateMultiple("updateNumericCountryCode", param);
        }
      }
      else{
        // Tables other than country_code use the update query taken from their metadata.
        _dao.updateMultiple(metatable.getUpdateQuery(), param);
      }
    }
    else if("Delete".equalsIgnoreCase(((IncrementalLoader)loaders.get(0)).getMode()))
    {
      List param = new ArrayList<>();
      param.add(((IncrementalLoader)loaders.get(0)));
      // Deletes use the table's delete query even for country_code, with no per-form handling.
      _dao.updateMultiple(metatable.getDeleteQuery(), param);
    } 
    ((IncrementalLoader)loaders.get(0)).setMode("");
  }
  
  /**
   * @param name
   * @param param
   * @return Integer
   * @throws ServiceException
   */
  @Override
  public Integer checkForDuplicateBlockCodes(String name,Map<String,String> param) throws ServiceException {
    // Returns the single Integer produced by the query named by the caller.
    return _dao.get(name, param, Integer.class);
  }
  
  /**
   * @param id
   * @return List<String>
   * @throws ServiceException
   */
  @Override
  public List<String> checkForBlockCodeReferences(long id) throws ServiceException {
    // The id is passed as the only parameter of the query.
    return _dao.getAll("checkForBlockCodeReferences", id, String.class);
  }
  
  /**
   * @param sortField
   * @return boolean
   * @throws ServiceException
   */
  @Override
  public boolean isAlertTableField(String sortField) throws ServiceException {
    Boolean ret = _dao.get("isAlertTableField", sortField, Boolean.class);
    // A null result from the query is treated as false.
    return (ret != null && ret);
  }
  
}

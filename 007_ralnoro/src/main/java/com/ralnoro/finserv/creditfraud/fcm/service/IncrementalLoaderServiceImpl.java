/*
 * Forwards each call to the inherited _dao as a named query, mostly passing the caller's query
 * name and parameter map through unchanged. save is the one write path. It reads only the first
 * list element, stamps it with the current user, and uses its mode to pick an insert, update or
 * delete query from the Table metadata. A table labelled "country_code" instead runs fixed queries
 * against three code forms. After any handled mode, save clears the element's mode to "".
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
 * Default implementation of IncrementalLoaderService
 */

public class IncrementalLoaderServiceImpl
	extends BaseService
	implements IncrementalLoaderService {
	protected static final Log log = LogFactory.getLog(QueueServiceImpl.class);
	/**
	 * Both flags are read once per instance, so a later change to the log level has no effect
	 * here.
	 */
	private final boolean _debugOn = log.isDebugEnabled();
	private final boolean _errorOn = log.isErrorEnabled();

	public List getLoaderTransactionFields(String queryElementName, Map params) throws ServiceException {
		return (List)_dao.retrieveList(queryElementName,params);
		}

	
	public List getFilterType(String queryElementName, Map params) throws ServiceException {
		return (List)_dao.retrieveList(queryElementName,params);
			}


	public List getLoaderTransactionFieldsByFilter(String queryElementName, Map params) throws ServiceException {
		return (List)_dao.retrieveList(queryElementName,params);
		}


	public List saveLoaders(List updatePojo,Table metatable)throws ServiceException, OptimisticLockException{
		return null;
			}


	/**
	 * No parameter map is passed, so the named query gets only the query id.
	 */
	public List getListOfValues(String getQueryElement) throws ServiceException {
    	return (List)_dao.retrieveList(getQueryElement,null);
    	}

	
	public List getColumns(String queryElementName, Map params) throws ServiceException {
		return (List)_dao.retrieveList(queryElementName,params);
		}

	
	public List<String> getEnumTypes() throws ServiceException {
		return (List)_dao.retrieveList("getEnumTypes",null);
		}


	public List<String> getAvailableEnumTypes() throws ServiceException {
		return (List)_dao.retrieveList("getAvailableEnumTypes",null);
		}


	public List<Table> getTableDefinitions() 
    	throws ServiceException {
    		return _dao.retrieveList("getTables", null);
    	}


	
	public void save(List saveLoaders, Table metatable)
	throws ServiceException, OptimisticLockException {
		// A null or empty list, or a null first element, ends in the ServiceException below.
		// Elements after index 0 are ignored.
		if(saveLoaders!=null && !saveLoaders.isEmpty() && saveLoaders.get(0)!=null) {
			//*** Set User info
			 ((IncrementalLoader)saveLoaders.get(0)).setLastUpdatedUser(_authorizationManager.getUsername());
		
			if (_debugOn) {
				log.debug("Updating/Inserting loaders");
			}
			// Mode is matched case-insensitively. A mode other than Add, Edit or Delete writes
			// nothing, but the mode is still cleared afterwards.
			if("Add".equalsIgnoreCase(((IncrementalLoader)saveLoaders.get(0)).getMode()))
			{
				// updateMultiple takes a list, so the single entry is wrapped in one.
				List param=new ArrayList();
				param.add(saveLoaders.get(0));
				
				// Country codes are inserted three times from the same entry, which must be a
				// LOVEntry for the cast to succeed.
				if(("country_code").equals(metatable.getLabel()))
				{
					LOVEntry le=(LOVEntry)param.get(0);
					_dao.updateMultiple("insert2ByteCountryCode",param);
					_dao.updateMultiple("insert3ByteCountryCode", param);
					_dao.updateMultiple("insertNumericCountryCode", param);
				}
				else
					_dao.updateMultiple(metatable.getInsertQuery(), param);
			}
			else if("Edit".equalsIgnoreCase(((IncrementalLoader)saveLoaders.get(0)).getMode()))
			{
				List param=new ArrayList();
				param.add(saveLoaders.get(0));
				if(("country_code").equals(metatable.getLabel()))
				{
					// updateFlag is set when the description differs from its previous value,
					// which forces all three updates. For example, with two-byte "US", the other
					// codes blank and the description unchanged, only update2ByteCountryCode runs.
					// If the description changed, all three run.
					boolean updateFlag=false;
										
					if(!((LOVEntry)saveLoaders.get(0)).getLovDesc().equals(((LOVEntry)saveLoaders.get(0)).getPrevLovDesc()))
						updateFlag=true;
					
					if(!StringUtil.isEmptyIgnoreSpace(((LOVEntry)saveLoaders.get(0)).getTwoByteCode()) || updateFlag)
						_dao.updateMultiple("update2ByteCountryCode", param);
					if(!StringUtil.isEmptyIgnoreSpace(((LOVEntry)saveLoaders.get(0)).getThreeByteCode()) || updateFlag)
						_dao.updateMultiple("update3ByteCountryCode", param);
					if(!StringUtil.isEmptyIgnoreSpace(((LOVEntry)saveLoaders.get(0)).getNumericCode()) || updateFlag)
						_dao.updateMultiple("updateNumericCountryCode", param);
				}
				else
					_dao.updateMultiple(metatable.getUpdateQuery(), param);
			}
				
			else if("Delete".equalsIgnoreCase(((IncrementalLoader)saveLoaders.get(0)).getMode()))
			{
				List param=new ArrayList();
				param.add(saveLoaders.get(0));
				// Deletes have no country-code special case and always use the table's delete
				// query.
				_dao.updateMultiple(metatable.getDeleteQuery(), param);
				
			}
		}else{
			throw new ServiceException(new ResourceEntry("Loader Object cannot be null"));
			
		}
		 ((IncrementalLoader)saveLoaders.get(0)).setMode("");
		
	}
	
	
    @SuppressWarnings("unchecked")
	public Integer checkForDuplicateBlockCodes(String getQueryElement,Map<String, String> params) throws ServiceException {
    	// The named query's single result must be an Integer, or the cast throws
    	// ClassCastException.
    	return (Integer)_dao.retrieve(getQueryElement,params);
    }

    
    @SuppressWarnings("unchecked")
	public List<String> checkForBlockCodeReferences(long id) throws ServiceException {
    	// The id is the only query parameter, and each row is read as a String.
    	return (List<String>)_dao.getAll("checkForBlockCodeReferences", id, String.class);
    }

}

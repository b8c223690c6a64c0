/*
 * Serves lookups of loader fields, filter types, value lists, columns, enum types and table
 * definitions. Most of them forward a caller-supplied statement name and parameter map straight to
 * the inherited _dao. save applies a single add, edit or delete taken from the first list element,
 * choosing statements from the Table metadata, with separate statements for the "country_code"
 * table. The element's mode is reset to an empty string after save.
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

public class IncrementalLoaderServiceImpl extends BaseService implements
		IncrementalLoaderService {
	protected static final Log log = LogFactory.getLog(QueueServiceImpl.class);
    /**
     * The debug flag is read once when the instance is built, so save does not see later changes
     * to the log level.
     */
    private final boolean _debugOn = log.isDebugEnabled();
    private final boolean _errorOn = log.isErrorEnabled();
    
    public List getLoaderTransactionFields(String queryElementName, Map params) throws ServiceException {
		
		return _dao.retrieveList(queryElementName,params);
	}

	public List getFilterType(String name,Map param) throws ServiceException {
		return _dao.retrieveList(name,param);
	}
	
	public List getLoaderTransactionFieldsByFilter(String queryElementName,Map params) throws ServiceException {
		return _dao.retrieveList(queryElementName,params);
	}

	public List saveLoaders(final List loaders, Table metatable) throws ServiceException,
	OptimisticLockException{
		return null;
	}

	/**
	 * The command name is used as the statement name, with null parameters.
	 */
	public List getListOfValues(String argCommand) throws ServiceException {
		return _dao.retrieveList(argCommand, null);
	}
	public List getColumns(String queryElementName,Map params) throws ServiceException {
		return _dao.retrieveList(queryElementName,params);
	}
	

	@SuppressWarnings("unchecked")
	public List<String> getEnumTypes() throws ServiceException {
		return _dao.retrieveList("getEnumTypes",null);
	}

	@SuppressWarnings("unchecked")
	public List<Table> getTableDefinitions() throws ServiceException {
		return _dao.retrieveList("getTables",null);
	}

	public void save(final List loaders, Table metatable) throws ServiceException,
	OptimisticLockException {
	
		// Only the first element is ever used. A null list or a null first element is rejected,
		// but an empty list fails at get(0) instead of with this message.
		if (loaders == null || loaders.get(0) == null) {
			throw new ServiceException(new ResourceEntry(
					"Loader Object cannot be null"));
		}
		((IncrementalLoader)loaders.get(0)).setLastUpdatedUser(_authorizationManager.getUsername());
		if (_debugOn) {
			log.debug("Updating/Inserting loaders");
		}
		// The mode is matched case-insensitively against "Add", "Edit" and "Delete". Any other
		// mode runs no statement, but the mode is still cleared.
		if( "Add".equalsIgnoreCase( ((IncrementalLoader)loaders.get( 0 )).getMode() ) ) {
			List param = new ArrayList();
			param.add(loaders.get(0));
			// For "country_code", one entry runs three insert statements in order, two-byte,
			// three-byte and numeric, all on the same one-element list. Other tables use the
			// table's own insert query.
			if ("country_code".equals( metatable.getLabel() ) )
			{
				LOVEntry le = (LOVEntry)param.get(0);
				_dao.updateMultiple( "insert2ByteCountryCode", param );
				_dao.updateMultiple( "insert3ByteCountryCode", param );
				_dao.updateMultiple( "insertNumericCountryCode", param );
			}
			else
			{
				_dao.updateMultiple( metatable.getInsertQuery(), param );
			}
		}
		else if( "Edit".equalsIgnoreCase( ((IncrementalLoader)loaders.get( 0 )).getMode() ) ) {
			List param = new ArrayList();
			param.add(loaders.get(0));
			if ("country_code".equals( metatable.getLabel() ) )
			{
				// updateFlag is true when the description changed. Each code update runs if its
				// code is non-blank or the description changed; e.g. only a new numeric code with
				// the same description runs just the numeric update. getLovDesc must be non-null.
				boolean updateFlag = ( !((LOVEntry)loaders.get( 0 )).getLovDesc().equals( ((LOVEntry)loaders.get( 0 )).getPrevLovDesc() ) );
				if( !StringUtil.isEmptyIgnoreSpace( ((LOVEntry)loaders.get( 0 )).getTwoByteCode() ) || updateFlag )
					_dao.updateMultiple( "update2ByteCountryCode", param );
				if( !StringUtil.isEmptyIgnoreSpace( ((LOVEntry)loaders.get( 0 )).getThreeByteCode() ) || updateFlag )
					_dao.updateMultiple( "update3ByteCountryCode", param );
				if( !StringUtil.isEmptyIgnoreSpace( ((LOVEntry)loaders.get( 0 )).getNumericCode() ) || updateFlag )
					_dao.updateMultiple( "updateNumericCountryCode", param );
			}
			else
			{
				_dao.updateMultiple( metatable.getUpdateQuery(), param );
			}
		}
		else if( "Delete".equalsIgnoreCase( ((IncrementalLoader)loaders.get( 0 )).getMode() ) ) {
			List param = new ArrayList();
			param.add(loaders.get(0));
			// Deletes use the table's delete query even for "country_code".
			_dao.updateMultiple( metatable.getDeleteQuery(), param );
		}		
		((IncrementalLoader)loaders.get( 0 )).setMode( "" );
		
	}
	
	

	
	/**
	 * The statement's result is cast to Integer.
	 */
	public Integer checkForDuplicateBlockCodes(String name,
			Map<String,String> param) throws ServiceException {
		return (Integer)_dao.retrieve(name,param);
	}

}

/*
 * Implements DAO for running without a database. Every write method throws
 * DataAccessRuntimeException, except that create for "createUserAudit" returns 0 and update for
 * "updateUserAudit" returns quietly. get returns a fresh instance of the requested type for
 * "getUserGroupCode" and null for anything else. getAll returns a fixed list of privilege codes
 * for "getPrivilegesForUser" and an empty list for anything else. The metadata and
 * connection-control methods throw UnsupportedOperationException. The class keeps no state, so
 * calls can come in any order.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO used when no database is available; rejects modifications and
 * returns fixed data for a few lookups.
 */
public class NoDBDao implements DAO
{
	@Override
    public int create(String commandName, Object parameterObject) 
            throws DataAccessRuntimeException
    {
	   // The command name is compared with equals on the argument itself, so a null name fails
	   // with NullPointerException rather than DataAccessRuntimeException. The returned 0 tells
	   // the caller no row was written.
	   if (commandName.equals("createUserAudit"))
           return 0;
	   
	   throw new DataAccessRuntimeException("cannot save data.");
    }

	@Override
    public void delete(String commandName, Object parameterObject) 
            throws DataAccessRuntimeException
    {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

	@Override
    public int deleteMultiple(String commandName, Object parameterObject) 
            throws DataAccessRuntimeException
    {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

	@Override
    public void update(String commandName, Object parameterObject) 
            throws DataAccessRuntimeException
    {
	    // User-audit updates are accepted as no-ops so that callers recording activity carry on,
	    // while every other update command is refused.
	    if (commandName.equals("updateUserAudit"))
	        return;
	    
        throw new DataAccessRuntimeException("cannot modify data.");
    }

	@Override
    public Object updateAndRetrieve(String commandName, Object parameterObject) 
            throws DataAccessRuntimeException
    {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

	@Override
    public int updateMultiple(String commandName, Object parameterObject) 
            throws DataAccessRuntimeException
    {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

	@Override
    public int updateMultiple(String commandName, List parameterObjects) 
    throws DataAccessRuntimeException
	{
		throw new DataAccessRuntimeException("cannot modify data.");
	}

	@Override
    public <T> T get(String commandName, Object parameterObject, Class<T> returnType) 
            throws DataAccessRuntimeException
    {
	    if (commandName.equals("getUserGroupCode"))
        {
            try
            {
                // newInstance needs an accessible no-argument constructor on returnType. The
                // caller gets an object with only its default field values, and a failure to build
                // one is rethrown wrapped in DataAccessRuntimeException.
                return returnType.newInstance();
            }
            catch (InstantiationException | IllegalAccessException e)
            {
                throw new DataAccessRuntimeException(e);
            }
        }
	    
	    // Any other command name reads as "nothing found" rather than as an error.
	    return null;
    }

	@Override
    public <T> List<T> getAll(String commandName, Object parameterObject, Class<T> returnType) 
            throws DataAccessRuntimeException
    {
        // The elements are always Strings, whatever returnType is passed, because the list is cast
        // to List<T> without a check at the return.
        ArrayList<String> l = new ArrayList<>();
        
        // Only this command name fills the list, with the 22 codes below. Every other name gets
        // the empty list.
        if (commandName.equals("getPrivilegesForUser"))
        {
            l.add("INBND");
            l.add("VIEWALERT");
            l.add("VIEWACCT");
            l.add("MANALERT");
            l.add("UPDTALERT");
            l.add("NOTIFY");
            l.add("REPORTS");
            l.add("VIEWSTRGYQ");
            l.add("VIEWTEMPLT");
            l.add("VIEWGROUP");
            l.add("VIEWUSER");
            l.add("VIEWROLE");
            l.add("VIEWADMIN");
            l.add("VIEWRULE");
            l.add("UPDTRULE");
            l.add("SUPERVISOR");
            l.add("GENMANAGER");
            l.add("DEPLRULE");
            l.add("MVCLSALERT");
            l.add("PWARULE");
            l.add("SYSMON");
            l.add("DIRECT");
        }
        
        return (List<T>) l; 
    }

	@Override
    public int updateAssociations(String commandName, Object parameterObject)
	{
		throw new DataAccessRuntimeException("cannot modify data.");
	}

	@Override
    public List<ColumnMeta> getColumnMeta(String... tableNames)
    {
	    // This method and the three below are unsupported: schema metadata, product name,
	    // auto-commit control and transaction-type lookup all throw.
	    throw new UnsupportedOperationException();
    }

	@Override
    public String getProductName()
    {
	    throw new UnsupportedOperationException();
    }

	@Override
    public void setAutoCommit(boolean commitFlag)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer getTransactionTypeIdByAcronym(String queryName, Object key, Class<Integer> returnType)
    {
        throw new UnsupportedOperationException();
    }
}

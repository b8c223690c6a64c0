/*
 * Answers a few named data-access commands with fixed results and refuses all others, so the
 * user-audit writes, the group-code lookup and the privilege lookup succeed without any database.
 * Other writes throw DataAccessRuntimeException. Metadata, product-name, auto-commit and
 * transaction-type calls throw UnsupportedOperationException. Reads of unrecognised commands
 * return null from get or an empty list from getAll. No state is kept, and each call depends only
 * on the command name.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO implementation that provides only enough functionality to allow the application to function without a DB
 */
public class NoDBDao implements DAO
{
    @Override
    public int create(String dataAccessCommandName, Object parameterObject)
            throws DataAccessRuntimeException
    {
        // 2 hacks
        if (dataAccessCommandName.equals("createUserAudit"))
        {
            return 0;
        }
        throw new DataAccessRuntimeException("cannot save data.");
    }

    @Override
    public void delete(String dataAccessCommandName, Object parameterObject)
            throws DataAccessRuntimeException
    {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

    @Override
    public int deleteMultiple(String dataAccessCommandName, Object parameterObject)
            throws DataAccessRuntimeException
    {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

    @Override
    public void update(String dataAccessCommandName, Object parameterObject)
            throws DataAccessRuntimeException
    {
        // updateUserAudit is accepted and silently discarded. Every other update command fails.
        if (dataAccessCommandName.equals("updateUserAudit"))
        {
            return;
        }
        throw new DataAccessRuntimeException("cannot modify data.");
    }

    @Override
    public Object updateAndRetrieve(String dataAccessCommandName, Object parameterObject)
            throws DataAccessRuntimeException
    {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

    @Override
    public int updateMultiple(String dataAccessCommandName, Object parameterObject)
            throws DataAccessRuntimeException
    {
        throw new DataAccessRuntimeException("cannot modify data.");
    }


    @SuppressWarnings("rawtypes")
    @Override
    public int updateMultiple(String dataAccessCommandName, List parameterList) throws DataAccessRuntimeException
    {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

    @Override
    public <T extends Object> T get(String dataAccessCommandName,
            Object parameterObject,
            Class<T> parameterizedType) throws DataAccessRuntimeException
    {
        // getUserGroupCode returns a new default-constructed instance of the requested type. This
        // needs an accessible no-argument constructor; a failure to instantiate is wrapped in
        // DataAccessRuntimeException.
        if (dataAccessCommandName.equals("getUserGroupCode"))
        {
            try
            {
                return parameterizedType.newInstance();
            }
            catch (InstantiationException | IllegalAccessException e)
            {
                // should not happen
                throw new DataAccessRuntimeException(e);
            }
        }
        // Any other command name gives null, whatever the parameter object is.
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getAll(String dataAccessCommandName,
            Object parameterObject,
            Class<T> parameterizedType) throws DataAccessRuntimeException
    {

        // The list is created before the name check, so an unrecognised command returns an empty
        // list rather than null.
        ArrayList<String> privileges = new ArrayList<>();

        // Every caller gets the same 22 privilege codes, whoever the user is, because
        // parameterObject is never read.
        if (dataAccessCommandName.equals("getPrivilegesForUser"))
        {
            privileges.add ("INBND");
            privileges.add ("VIEWALERT");
            privileges.add ("VIEWACCT");
            privileges.add ("MANALERT");
            privileges.add ("UPDTALERT");
            privileges.add ("NOTIFY");
            privileges.add ("REPORTS");
            privileges.add ("VIEWSTRGYQ");
            privileges.add ("VIEWTEMPLT");
            privileges.add ("VIEWGROUP");
            privileges.add ("VIEWUSER");
            privileges.add ("VIEWROLE");
            privileges.add ("VIEWADMIN");
            privileges.add ("VIEWRULE");
            privileges.add ("UPDTRULE");
            privileges.add ("SUPERVISOR");
            privileges.add ("GENMANAGER");
            privileges.add ("DEPLRULE");
            privileges.add ("MVCLSALERT");
            privileges.add ("PWARULE");
            privileges.add ("SYSMON");
            privileges.add ("DIRECT");
        }
        // The unchecked cast leaves Strings in the list whatever T is. If a caller asks for
        // another element type, a ClassCastException appears only later, when an element is read.
        return (List<T>) privileges;
    }

    @Override
    public int updateAssociations(String queryName, Object parameterObject)
    {
        // Association updates are refused as a data modification, with DataAccessRuntimeException,
        // unlike the metadata methods below.
        throw new DataAccessRuntimeException("cannot modify data.");
    }

    @Override
    public List<ColumnMeta> getColumnMeta(String... tableNames)
    {
       // Column metadata needs a real database, so this and the remaining methods throw
       // UnsupportedOperationException.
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
    public Integer getTransactionTypeIdByAcronym(String queryName, Object parameterObject, Class<Integer> returnType)
    {
        throw new UnsupportedOperationException();
    }

}

/*
 * Implements DAO without any database: reads return fixed answers keyed on the statement name, and
 * writes are refused with DataAccessRuntimeException. The exceptions are the user-audit create and
 * update, which succeed without storing anything. Statement names are compared with equals, so a
 * null name raises NullPointerException in the methods that check it.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import java.util.ArrayList;
import java.util.List;

public class NoDBDao implements DAO {

    @Override
    public Key create(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        // Only user audit creation is accepted; nothing is stored
        if (daoCommandName.equals("createUserAudit")) {
            // Every accepted create returns the same key, 123, because no row is written.
            return new SimpleKey(123);
        } else {
            throw new DataAccessRuntimeException("cannot save data.");
        }
    }

    @Override
    public void delete(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

    @Override
    public int deleteMultiple(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

    @Override
    public Object retrieve(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        // getUserGroupCode always yields "NODB"; any other statement yields null, as if no row
        // matched.
        if (daoCommandName.equals("getUserGroupCode")) {
            return "NODB";
        } else {
            return null;
        }
    }

    @Override
    public List retrieveList(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        // A new list is built on each call, so a caller that changes it does not affect later
        // results; unknown statements get an empty list.
        ArrayList l = new ArrayList();
        // The parameter object is ignored, so every user gets the same fixed set of privilege
        // codes.
        if (daoCommandName.equals("getPrivilegesForUser")) {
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
        return l;
    }

    @Override
    public void update(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        // Only user audit updates are accepted
        if (daoCommandName.equals("updateUserAudit")) {
            // do nothing as we don't save the audit record
        } else {
            throw new DataAccessRuntimeException("cannot modify data.");
        }
    }

    @Override
    public Object updateAndRetrieve(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        // Refused outright, even for names that update accepts, because this method never
        // delegates to update.
        throw new DataAccessRuntimeException("cannot modify data.");
    }

    @Override
    public int updateMultiple(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

    @Override
    public int updateMultiple(String daoCommandName, List items) throws DataAccessRuntimeException {
        throw new DataAccessRuntimeException("cannot modify data.");
    }

}

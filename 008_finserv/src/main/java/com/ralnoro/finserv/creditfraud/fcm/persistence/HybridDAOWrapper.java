/*
 * Combines a data-source DAO and a messaging DAO behind one DAO interface. Single-object reads
 * through retrieve and get ask the messaging DAO first and fall back to the data source when it
 * throws a runtime exception or returns null. Creates, deletes, list reads, updateAndRetrieve and
 * both updateMultiple forms go to the data source only. update writes to the data source and then
 * sends the same command and parameters over messaging. Both delegates are required in the
 * constructor and are not reassigned afterwards.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.MessagingDAO;
import com.ralnoro.finserv.creditfraud.common.persistence.PartialUpdateException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HybridDAOWrapper implements DAO {
    
    private final Log log = LogFactory.getLog(getClass());

    private DAO _dsDAO;
    private MessagingDAO _msgDAO;


    /**
     * Constructor
     * 
     * @param dsDAO Data source DAO
     * @param msgDAO Messaging DAO
     */
    public HybridDAOWrapper(DAO dsDAO, MessagingDAO msgDAO) {
        if (log.isDebugEnabled()) {
            log.debug("Creating Hybrid DAO Wrapper");
        }
        // Rejecting nulls up front lets every method call both delegates without further null
        // checks.
        if (dsDAO == null || msgDAO == null) {
            throw new IllegalArgumentException("DAO parameters cannot be null");
        }
        _dsDAO = dsDAO;
        _msgDAO = msgDAO;
    }
    
    @Override
    public int create(String daoCommandName, Object parameterObject)
            throws DataAccessRuntimeException {

        return _dsDAO.create(daoCommandName, parameterObject);
    }

    @Override
    public void delete(String daoCommandName, Object parameterObject)
            throws DataAccessRuntimeException {

        _dsDAO.delete(daoCommandName, parameterObject);
    }

    @Override
    public int deleteMultiple(String daoCommandName, Object parameterObject)
            throws DataAccessRuntimeException {

        return _dsDAO.deleteMultiple(daoCommandName, parameterObject);
    }

    @Override
    public <T> T get(String daoCommandName, Object parameterObject, Class<T> resultType)
            throws DataAccessRuntimeException {

        // Delegates to retrieve, so get also takes the messaging-first path; resultType is not
        // used and the result is an unchecked cast.
        return (T) retrieve(daoCommandName, parameterObject);
    }

    @Override
    public Object retrieve(String daoCommandName, Object parameterObject)
            throws DataAccessRuntimeException {

        Object result = null;
        try {
            // A runtime failure from messaging is logged, only when error logging is enabled, and
            // is then handled like an empty answer so the data source is tried.
            result = _msgDAO.sendAndReceive(daoCommandName, parameterObject);
        } catch (RuntimeException e) {
            if (log.isErrorEnabled()) {
                log.error("Command:  " + daoCommandName);
                log.error("Exception:  " + e);
                e.printStackTrace();
            }
        }
        // A null answer from messaging also triggers a data-source read; a null from the data
        // source is returned to the caller as is.
        if (result == null) {
            if (log.isDebugEnabled()) {
                log.debug("Retrieving data from dataSource DAO");
            }
            result = _dsDAO.retrieve(daoCommandName, parameterObject);
        }
        return result;
    }

    @Override
    public <T> List<T> getAll(String daoCommandName, Object parameterObject, Class<T> resultType)
            throws DataAccessRuntimeException {

        // Unlike get, this goes to the data source only, through retrieveList.
        return retrieveList(daoCommandName, parameterObject);
    }

    @Override
    public List retrieveList(String daoCommandName, Object parameterObject)
            throws DataAccessRuntimeException {

        return _dsDAO.retrieveList(daoCommandName, parameterObject);
    }

    @Override
    public void update(String daoCommandName, Object parameterObject)
            throws DataAccessRuntimeException {

        // The data-source write comes first; if it throws, nothing is sent over messaging.
        _dsDAO.update(daoCommandName, parameterObject);
        try {
            _msgDAO.send(daoCommandName, parameterObject);
        } catch (RuntimeException e) {
            // The data source has already been changed at this point, so a messaging failure is
            // reported as PartialUpdateException carrying the cause.
            throw new PartialUpdateException(e);
        }
    }

    @Override
    public Object updateAndRetrieve(String daoCommandName, Object parameterObject)
            throws DataAccessRuntimeException {

        // Only the data source is updated; unlike update, no message is sent.
        return _dsDAO.updateAndRetrieve(daoCommandName, parameterObject);
    }

    @Override
    public int updateMultiple(String daoCommandName, List items)
            throws DataAccessRuntimeException {

        return _dsDAO.updateMultiple(daoCommandName, items);
    }

    @Override
    public int updateMultiple(String daoCommandName, Object parameterObject)
            throws DataAccessRuntimeException {

        return _dsDAO.updateMultiple(daoCommandName, parameterObject);
    }

}

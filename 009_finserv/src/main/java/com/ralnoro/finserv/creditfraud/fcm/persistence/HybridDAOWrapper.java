/*
 * Routes data-access calls to a data-source DAO or a messaging DAO, both required at construction.
 * Writes, deletes and list reads go only to the data-source DAO. Single-object reads ask the
 * messaging DAO first and fall back to the data source. The plain update writes to the data source
 * and then sends the same command and parameter over messaging.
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
	private final Log log = LogFactory.getLog(this.getClass());

	private DAO _dsDAO;
	private MessagingDAO _msgDAO;

	public HybridDAOWrapper(DAO dsDAO, MessagingDAO msgDAO) {
		if(log.isDebugEnabled()) log.debug("Creating Hybrid DAO Wrapper");
		// Both delegates are rejected when null because retrieve and update call them with no null
		// checks of their own.
		if(dsDAO == null || msgDAO == null)
			throw new IllegalArgumentException("DAO parameters cannot be null");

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
	public <T> T get(String daoCommandName, Object parameterObject,
			Class<T> resultType) throws DataAccessRuntimeException {
		// Goes through retrieve, so it uses the same messaging-first lookup; resultType is not
		// used and the cast is unchecked.
		return (T) retrieve(daoCommandName, parameterObject);
	}

	@Override
	public Object retrieve(String daoCommandName, Object parameterObject)
			throws DataAccessRuntimeException {
		Object result = null;
		// A RuntimeException from the messaging DAO is logged and not rethrown, so result stays
		// null and the data source is tried next.
		try {
			result = _msgDAO.sendAndReceive(daoCommandName, parameterObject);
		} catch (RuntimeException e) {
			if(log.isErrorEnabled()) {
				log.error("Command:  " + daoCommandName);
				log.error("Exception:  " + e);
				e.printStackTrace();
			}
		}

		// A null from messaging, whether returned or left by a caught exception, triggers the
		// fallback; exceptions from the data-source DAO reach the caller.
		if(result == null) {
			if(log.isDebugEnabled()) log.debug("Retrieving data from dataSource DAO");
			result = _dsDAO.retrieve(daoCommandName, parameterObject);
		}

		return result;
	}

	@Override
	public <T> List<T> getAll(String daoCommandName, Object parameterObject,
			Class<T> resultType) throws DataAccessRuntimeException {
		// resultType is not used, and list reads never go to the messaging DAO.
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
		// The data-source update runs first, so if it throws, nothing is sent. If the send then
		// fails, the data-source change has already been made, and the error comes back as
		// PartialUpdateException wrapping the messaging failure.
		_dsDAO.update(daoCommandName, parameterObject);
		try{
			_msgDAO.send(daoCommandName, parameterObject);
		}catch(RuntimeException e){
			throw new PartialUpdateException(e);
		}
	}

	@Override
	public Object updateAndRetrieve(String daoCommandName, Object parameterObject)
			throws DataAccessRuntimeException {
		// Unlike update, nothing is sent over messaging here or in the update methods below.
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
	
	@Override
	public int updateAssociations(String commandName, Object obj){
		return _dsDAO.updateAssociations(commandName, obj);
		
	}

}

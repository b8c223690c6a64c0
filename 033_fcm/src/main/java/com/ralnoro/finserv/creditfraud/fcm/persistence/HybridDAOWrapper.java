/*
 * Combines a data-source DAO with a messaging DAO behind one DAO interface. Single-object
 * retrieval asks the messaging side first and falls back to the data source when messaging returns
 * null or throws a runtime exception. Update writes to the data source and then sends the same
 * command and parameter over messaging. Every other operation goes straight to the data source,
 * and the two delegates share nothing beyond the command name and parameter object of each call.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.MessagingDAO;
import com.ralnoro.finserv.creditfraud.common.persistence.PartialUpdateException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DAO wrapper that wraps a data source DAO and a messaging DAO.  Delegates to the messaging system first for 
 * retrieval, if data is not passed back a call is made to the delegate DAO data source.
 */
public class HybridDAOWrapper implements DAO {

	private final Log log = LogFactory.getLog(getClass());
	private DAO _dsDAO;
	private MessagingDAO _msgDAO;
	
	public HybridDAOWrapper(DAO dsDAO, MessagingDAO msgDAO) {
		if (log.isDebugEnabled()) log.debug("Creating Hybrid DAO Wrapper");
		// Both delegates are required because retrieve and update call both of them.
		if ((dsDAO == null) || (msgDAO == null)) throw new IllegalArgumentException("DAO "
				+ "parameters cannot be null");
		_dsDAO = dsDAO;
		_msgDAO = msgDAO;
	}

	public Key create(String daoCommandName, Object parameterObject)
			throws DataAccessRuntimeException {
		// Creation, deletion, list retrieval and the other update forms never touch messaging.
		return _dsDAO.create(daoCommandName, parameterObject);
	}

	public void delete(String daoCommandName, Object parameterObject)
			throws DataAccessRuntimeException {
		_dsDAO.delete(daoCommandName, parameterObject);
	}

	public int deleteMultiple(String daoCommandName, Object parameterObject)
			throws DataAccessRuntimeException {
		return _dsDAO.deleteMultiple(daoCommandName, parameterObject);
	}

	public Object retrieve(String daoCommandName, Object parameterObject)
			throws DataAccessRuntimeException {
		Object result = null;
		try {
			// A runtime exception from messaging is logged only when error logging is enabled and
			// is then treated like an empty answer.
			result = _msgDAO.sendAndReceive(daoCommandName, parameterObject);
		} catch (RuntimeException rex) {
			if (log.isErrorEnabled()) {
				log.error("Command:  " + daoCommandName);
				log.error("Exception:  " + rex);
				rex.printStackTrace();
			}
		}
		
		// A null result means either no reply or a failed send, and both cases fall through to the
		// data source.
		if (result == null) {
			if (log.isDebugEnabled()) log.debug("Retrieving data from dataSource DAO");
			result = _dsDAO.retrieve(daoCommandName, parameterObject);
		}
		return result;
	}

	public List retrieveList(String daoCommandName, Object parameterObject)
			throws DataAccessRuntimeException {
		return _dsDAO.retrieveList(daoCommandName, parameterObject);
	}

	public void update(String daoCommandName, Object parameterObject)
			throws DataAccessRuntimeException {
		// The data source is written first. If the message send then fails, the stored change is
		// already made, so the caller gets a PartialUpdateException wrapping the cause rather than
		// a plain failure.
		_dsDAO.update(daoCommandName, parameterObject);
		try {
			_msgDAO.send(daoCommandName, parameterObject);
		} catch (RuntimeException rex) {
			throw new PartialUpdateException(rex);
		}
	}

	public Object updateAndRetrieve(String daoCommandName, Object parameterObject)
			throws DataAccessRuntimeException {
		return _dsDAO.updateAndRetrieve(daoCommandName, parameterObject);
	}

	public int updateMultiple(String daoCommandName, List parameterObject)
			throws DataAccessRuntimeException {
		return _dsDAO.updateMultiple(daoCommandName, parameterObject);
	}

	public int updateMultiple(String daoCommandName, Object parameterObject)
			throws DataAccessRuntimeException {
		return _dsDAO.updateMultiple(daoCommandName, parameterObject);
	}
}

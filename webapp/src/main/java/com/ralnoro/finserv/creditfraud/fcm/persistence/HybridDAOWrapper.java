package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.creditfraud.common.persistence.ColumnMeta;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.MessagingDAO;
import com.ralnoro.finserv.creditfraud.common.persistence.PartialUpdateException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps two DAOs together to create a single hybrid DAO that works with both.
 * All actions go to the {@link DAO} except for single-object reads, which are first sent to the
 * {@link MessagingDAO}; if a value can be found there that is the returned value and the query
 * is not sent to the {@link DAO}.
 * Updates are sent to the {@link DAO} and then to the {@link MessagingDAO} (not atomic).
 */
public class HybridDAOWrapper implements DAO {
	final private Log log = LogFactory.getLog(this.getClass());

	private DAO dsDAO;
	private MessagingDAO msgDAO;

	/**
	 * Both DAOs are required because every method below uses one of them without a null check.
	 */
	public HybridDAOWrapper(DAO dsDAO, MessagingDAO msgDAO) {
		if (log.isDebugEnabled()) {
			log.debug("Creating Hybrid DAO Wrapper");
		}
		if( dsDAO == null || msgDAO == null)
			throw new IllegalArgumentException("DAO parameters cannot be null");
		this.dsDAO = dsDAO;
		this.msgDAO = msgDAO;
	}

	/**
	 * {@inheritDoc}
	 */
	public int create(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
		return dsDAO.create(daoCommandName, parameterObject);
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
		dsDAO.delete(daoCommandName, parameterObject);
	}

	/**
	 * {@inheritDoc}
	 */
	public int deleteMultiple(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
		return dsDAO.deleteMultiple(daoCommandName, parameterObject);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked" })
	public <T> T get(String daoCommandName, Object parameterObject, Class<T> resultType) throws DataAccessRuntimeException {
		Object obj = null;
		try {
			// A failure in the messaging lookup is logged and swallowed so the read still falls
			// back to the data source instead of failing.
			obj = msgDAO.sendAndReceive(daoCommandName, parameterObject);
		}
		catch (RuntimeException e) {
			if (log.isErrorEnabled()) {
				log.error("Command: " + daoCommandName, e);
			}
		}

		// A null from the messaging DAO counts as a miss, so a stored null can never be returned
		// from there.
		if (obj == null) {
			if (log.isDebugEnabled()) {
				log.debug("Retrieving data from dataSource DAO");
			}
			obj = dsDAO.get(daoCommandName, parameterObject, resultType);
		}
		// The messaging result is not checked against resultType. Because the cast is erased, a
		// wrong type only fails as a ClassCastException in the caller.
		return (T)obj;
	}

	/**
	 * {@inheritDoc}
	 */
	public <T> List<T> getAll(String daoCommandName, Object parameterObject, Class<T> resultType)
		throws DataAccessRuntimeException {
		return dsDAO.getAll(daoCommandName, parameterObject, resultType);
	}

	/**
	 * {@inheritDoc}
	 */
	public void update(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
		// The data source is written first. If it throws, no message is sent.
		dsDAO.update(daoCommandName, parameterObject);
		try {
			msgDAO.send(daoCommandName, parameterObject);
		} catch (RuntimeException e) {
			// At this point the data source change has already been made, so the two stores
			// disagree. PartialUpdateException reports that state rather than a plain failure.
			throw new PartialUpdateException(e);
		}
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	public Object updateAndRetrieve(String daoCommandName, Object parameterObject)
		throws DataAccessRuntimeException {
		// Only update() also notifies the messaging DAO. This and the other write methods reach
		// the data source alone.
		return dsDAO.updateAndRetrieve(daoCommandName, parameterObject);
	}

	/**
	 * {@inheritDoc}
	 */
	public int updateMultiple(String daoCommandName, List<?> items) throws DataAccessRuntimeException {
		return dsDAO.updateMultiple(daoCommandName, items);
	}

	/**
	 * {@inheritDoc}
	 */
	public int updateMultiple(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
		return dsDAO.updateMultiple(daoCommandName, parameterObject);
	}

	/**
	 * {@inheritDoc}
	 */
	public int updateAssociations(String daoCommandName, Object parameterObject) {
		return dsDAO.updateAssociations(daoCommandName, parameterObject);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<ColumnMeta> getColumnMeta(String... tableNames) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @inherit
	 */
	public void setAutoCommit(boolean flag) {
		dsDAO.setAutoCommit(flag);
	}

	/**
	 * @inherit
	 */
	public String getProductName() {
		return dsDAO.getProductName();
	}

}

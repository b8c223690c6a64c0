/*
 * Reads and saves MEH configuration properties through an injected DAO, and caches the MEH
 * partition count for a short interval. Saving stamps each property with the current user, falling
 * back to the JVM user name when authorization fails. A DAO failure or a row count different from
 * the list size is reported as an OptimisticLockException. The cache fields are instance state
 * that every caller shares, with no synchronization.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MehConfigServiceImpl implements MehConfigService {
	protected final static Log log = LogFactory.getLog(MehConfigServiceImpl.class);
	private final static boolean DEBUG = log.isDebugEnabled();

	private DAO  _mehdao;
	private AuthorizationManager _authorizationManager;
	private Long _mehPartitionCount = null; // null if it hasn't been retrieved yet
	/**
	 * Starting at 0 makes the first getMehPartitionCount call always exceed the age limit and
	 * query the DAO.
	 */
	private long _mehPartitionCountLastAccess = 0l;
	/**
	 * Age limit in milliseconds, compared against System.currentTimeMillis differences.
	 */
	private final static long MEH_PARTITION_COUNT_MAX_AGE = 15000l; // 15 seconds
 
	public void setMehDAO(DAO dao) {
		_mehdao =  dao;
	}

	public void setAuthorizationManager(AuthorizationManager authorizationManager) {
		_authorizationManager = authorizationManager;
	}

	protected String getUser() throws AuthorizationException {
		// The registry lookup result is kept in the field, so the lookup runs only once per
		// instance.
		if (_authorizationManager == null) {
			AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
			_authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
		}
		try {
			return _authorizationManager.getUsername();
		}
		catch (AuthorizationException e) {
			return System.getProperty("user.name"); // Fall back to the OS user name
		}
	}

	/**
	 * Get the list of MEH property types.
 	 */
	public List<String> getMehPropertyTypes() throws ServiceException {
		List<String> ret = _mehdao.retrieveList("getMehPropertyTypes", null);
		return ret;
	}

	/**
	 * Get the MEH properties of the specified type.
 	 */
	public List<SystemProperty> getMehPropertiesByType(String prefix) {
		List<SystemProperty> ret =
			_mehdao.retrieveList("getMehPropertiesByType", prefix);

		return ret;
	}

	/**
	 * Update the MEH's configuration with the new list of properties specified.
 	 */
	public void saveMehProperties(List<SystemProperty> properties) throws ServiceException, OptimisticLockException {
		int rowsUpdated = 0;
		try {
			// getUser is called once per property, so each property may record a separately
			// resolved user.
			for (SystemProperty sp : properties) {
				// Set update user from the authorization manager
				sp.setLastUpdateUser(getUser());
			}
			rowsUpdated =
				_mehdao.updateMultiple("saveMehProperty", properties);
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		} catch (DataAccessRuntimeException dae) {
			dae.printStackTrace();
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		}
		// Saving 5 properties with 4 rows updated throws, because every property must match
		// exactly one row.
		if ( rowsUpdated != properties.size()) {
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		}
	}

	public Long getMehPartitionCount() {
		long now = System.currentTimeMillis();
		// Strict greater-than: fetched at 100000, a call at 115000 (difference 15000) still gets
		// the cached value, while one at 116000 refetches.
		if (now - _mehPartitionCountLastAccess > MEH_PARTITION_COUNT_MAX_AGE) {
			// The result is cached even when null and is not fetched again until the age limit
			// passes.
			_mehPartitionCount = (Long) _mehdao.retrieve("getMehPartitionCount", null);
			_mehPartitionCountLastAccess = now;
		}
		return _mehPartitionCount;
	}
}

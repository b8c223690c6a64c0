/*
 * Reads and writes reporting-history properties through an injected DAO using named statements. A
 * save stamps each property with the current user and asks the database behind a JNDI data source
 * for its product name. It then picks a Teradata-specific or a generic update statement. A
 * row-count shortfall or a data-access failure is reported as an optimistic-lock conflict.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.service.SystemProperty;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RhConfigServiceImpl implements RhConfigService {
	
	protected static final Log log = LogFactory.getLog(RhConfigServiceImpl.class);
	
	private static final boolean DEBUG = log.isDebugEnabled();
	
	private RulesService   _rulesService;
	
	/**
	 * Data source used when the caller passes a blank JNDI name.
	 */
	private static final String RHW_JNDI_NAME = "java:comp/env/sasrhwds";
	
	public static final String REPORTING_HISTORY_JNDI_PATH = "reporting_history_jndi_path";
	private DAO 			  _rhdao;
	private AuthorizationManager _authorizationManager;

	public void setRhDAO(DAO dao) {
		_rhdao = dao;
	}

	public void setAuthorizationManager(AuthorizationManager authorizationManager) {
		_authorizationManager = authorizationManager;
	}
	
	/**
	 * Pulls the authorization manager from the application registry on first use if none was
	 * injected, and falls back to the JVM's user.name property when the manager cannot give a
	 * name.
	 */
	protected String getUser() throws AuthorizationException {
		if(_authorizationManager == null) {
			AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
			_authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
		}
		try {
			return _authorizationManager.getUsername();
		} catch (AuthorizationException e) {
			// use system info to generate user name
			return System.getProperty("user.name");
		}
	}

	@SuppressWarnings("unchecked")
	public List<String> getRhPropertyTypes() throws ServiceException {
		return (List<String>)_rhdao.retrieveList("getRhPropertyTypes", null);
	}

	@SuppressWarnings("unchecked")
	public List<SystemProperty> getRhPropertiesByType(String type) {
		// Fetch all RH properties for the specified type.
		return (List<SystemProperty>)_rhdao.retrieveList("getRhPropertiesByType", type);
	}
	

	/**
	 * Requires the authorization manager to be injected first, since it is used directly rather
	 * than through getUser. Success needs exactly one updated row per property; e.g. 5 properties
	 * with 4 rows updated raises OptimisticLockException.
	 */
	public void saveRhProperties(List<SystemProperty> properties, String jndiName) throws ServiceException, OptimisticLockException {
		int rowsUpdated = 0;
		try {
			// Assign each property the user that last updated it.
			for (SystemProperty sp : properties) {
				sp.setLastUpdateUser(_authorizationManager.getUsername());
			}

			// Update the RH properties repository.
			String dbName = getDatabaseProductName(jndiName);
			// Teradata has its own statement, while db2 and oracle share saveRhProperty; an
			// unrecognized product throws ServiceException before any update.
			if (dbName.equals("teradata")) {
				rowsUpdated = _rhdao.updateMultiple("saveRhPropertyTeradata", properties);
			} else {
				rowsUpdated = _rhdao.updateMultiple("saveRhProperty", properties);
			}

		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(
					new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		} catch (DataAccessRuntimeException dae) {
			dae.printStackTrace();
			throw new OptimisticLockException(
					new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		}
		if (rowsUpdated != properties.size()) {		
			throw new OptimisticLockException(
					new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));			
		}
	}


	/**
	 * Opens a connection only to read metadata and closes it in finally. The lowercased product
	 * name is matched by substring in the order db2, teradata, oracle, e.g. "Oracle Database" maps
	 * to "oracle". Any failure, including the unrecognized-name case, is logged and rethrown
	 * wrapped, with the JNDI name in the message.
	 */
	public String getDatabaseProductName(String jndiName) throws ServiceException {

		if (StringUtil.isEmptyIgnoreSpace(jndiName)) {
			jndiName = RHW_JNDI_NAME;
		}

		DatabaseMetaData metadata = null;
		Connection conn = null;
		try {
			Context ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup(jndiName);
			conn = ds.getConnection();
			metadata = conn.getMetaData();
			String databaseProductName = metadata.getDatabaseProductName().toLowerCase();
			String dbName = "";
			if (databaseProductName.indexOf("db2") >= 0)
				dbName = "db2";
			else if (databaseProductName.indexOf("teradata") >= 0)
				dbName = "teradata";
			else if (databaseProductName.indexOf("oracle") >= 0)
				dbName = "oracle";
			else {
				throw new ServiceException("Unrecognized database product name: " + databaseProductName);
			}

			return dbName;
		} catch (Exception e) {
			String msg = "Unable to lookup database metadata for RHW "
					+ " using JNDI name '" + jndiName + "': " + e.getMessage();
			log.error(msg);

			log.error(StringUtils.getPartialStackTrace(e, 32));
			throw new ServiceException(msg, e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception e) {
					// A close failure is only logged, so it does not replace the returned name or
					// the exception already thrown.
					log.error("Error closing connection to lookup database metadata using JNDI name: " + jndiName);
				}
				conn = null;
			}
		}
	}


}

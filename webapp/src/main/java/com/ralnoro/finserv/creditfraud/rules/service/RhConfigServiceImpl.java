/*
 * Reads and saves RH system properties through a DAO, stamping each saved property with the
 * current user name. The user comes from an AuthorizationManager that may be injected or looked up
 * on first use, falling back to the operating system user when authorization fails. Saving is
 * all-or-nothing from the caller's view: any shortfall in updated rows is reported as an
 * optimistic lock failure.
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

public class RhConfigServiceImpl implements RhConfigService {
  protected static final Log log = LogFactory.getLog(RhConfigServiceImpl.class);
  private static final boolean DEBUG = log.isDebugEnabled();

  private DAO _rhdao;
  private AuthorizationManager _authorizationManager;

  public void setRhDAO(DAO dao) {
    _rhdao = dao;
  }

  public void setAuthorizationManager(AuthorizationManager authorizationManager) {
    this._authorizationManager = authorizationManager;
  }

  /**
   * The manager is fetched from the application registry on first use when none was injected, and
   * then kept for later calls.
   */
  protected String getUser() throws AuthorizationException {
    if (this._authorizationManager == null) {
      AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
      this._authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
    }
    try {
      return this._authorizationManager.getUsername();
    } catch (AuthorizationException e) {
      // fall back to the operating system user
      return System.getProperty("user.name");
    }
  }

  /**
   * Get a list of the RH property types
   */
  @Override
  public List<String> getRhPropertyTypes() throws ServiceException {
    return _rhdao.retrieveList("getRhPropertyTypes", null);
  }

  /**
   * Get a list of the SystemProperties of a given type
   */
  @Override
  public List<SystemProperty> getRhPropertiesByType(String type) {
    // The type string is passed straight through as the query parameter.
    return _rhdao.retrieveList("getRhPropertiesByType", type);
  }

  /**
   * Save RH properties
   */
  @Override
  public void saveRhProperties(List<SystemProperty> properties) throws ServiceException, OptimisticLockException {
    // Every property is stamped with the current user before a single batch update.
    int rowsUpdated = 0;
    try {
      for (SystemProperty sp : properties) {
        // getUser is called once per property, so each one gets the name current at that moment.
        sp.setLastUpdateUser(getUser());
      }
      rowsUpdated = _rhdao.updateMultiple("saveRhProperty", properties);
    } catch (NoRecordsUpdatedException e) {
      // Both DAO failures are turned into the same optimistic lock error with the "not saved"
      // message.
      throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
    } catch (DataAccessRuntimeException dae) {
      dae.printStackTrace();
      throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));

    }
    // Fewer rows than properties, e.g. 3 properties but 2 rows, means some rows changed underneath
    // and the whole save is reported as failed; an empty list passes this check when the DAO
    // returns 0.
    if (rowsUpdated != properties.size()) {
      throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
    }
  }

}

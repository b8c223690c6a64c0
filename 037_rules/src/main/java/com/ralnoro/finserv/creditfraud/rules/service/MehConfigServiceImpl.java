/*
 * Reads and saves MEH system properties through a DAO and stamps each saved property with the
 * current user. setMehDAO must be called before any other method. The authorization manager may be
 * injected, or getUser looks it up from the application registry on first use. saveMehProperties
 * writes the whole list in one updateMultiple call and reports any failure or row-count shortfall
 * as an OptimisticLockException.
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
import com.ralnoro.finserv.creditfraud.common.service.SystemProperty;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MehConfigServiceImpl implements MehConfigService {

  protected static final Log log = LogFactory.getLog(MehConfigServiceImpl.class);

  private static final boolean DEBUG = log.isDebugEnabled();

   private DAO _mehdao;
   private AuthorizationManager _authorizationManager;


  public void setMehDAO(DAO dao) {
    _mehdao = dao;

  }


  public void setAuthorizationManager(AuthorizationManager authorizationManager) {
    _authorizationManager = authorizationManager;
  }


  /**
   * Returns the current user, falling back to the system user name.
   */
  protected String getUser()
          throws AuthorizationException {

    // The manager fetched from the registry is kept in the field, so later calls skip the registry
    // lookup.
    if (_authorizationManager == null) {
      AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
      _authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
    }

    // When the manager cannot supply a username, the JVM's user.name system property is used
    // instead.
    try {
      return _authorizationManager.getUsername();
    } catch (AuthorizationException e) {
      return System.getProperty("user.name");
    }
  }

  public List<String> getMehPropertyTypes()
          throws ServiceException {
    // The type list comes from the getMehPropertyTypes statement, which takes no parameter.
    return _mehdao.retrieveList("getMehPropertyTypes", null);
  }

  public List<SystemProperty> getMehPropertiesByType(String type) {
    return _mehdao.retrieveList("getMehPropertiesByType", type);
  }


  public void saveMehProperties(List<SystemProperty> properties)
          throws ServiceException, OptimisticLockException {
    int rowsUpdated = 0;
    try {
      // Every property is stamped before anything is written, with getUser called once per
      // property.
      for (SystemProperty sp : properties) {
        sp.setLastUpdateUser(getUser());

      }
      // NoRecordsUpdatedException and DataAccessRuntimeException both end in the same
      // OptimisticLockException message.
      rowsUpdated = _mehdao.updateMultiple("saveMehProperty", properties);
    } catch (NoRecordsUpdatedException e) {
      throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
    } catch (DataAccessRuntimeException dae) {
      dae.printStackTrace();
      throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
    }
    // A row count that differs from the list size also counts as a failed save, even when no
    // exception was thrown; for example, 5 properties and 4 rows updated throws.
    if (rowsUpdated != properties.size()) {
      throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
    }

  }

}

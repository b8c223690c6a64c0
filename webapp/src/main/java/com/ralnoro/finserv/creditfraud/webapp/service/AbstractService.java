/*
 * A base class for services that holds the DAO, authorization manager, configuration service and
 * resource bundle helper. These are supplied through setters and are null until set. The resource
 * bundle helper can also be fetched by itself from the application registry on first use.
 */
package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;

/**
 * Base class for services; contains configured object references for :
 * authorization; DAO; and application configurations.
 */

public abstract class AbstractService {

    protected ResourceBundleUtil resourceBundleUtil;

    public ResourceBundleUtil getResourceBundleUtil() {
        // Looks up the "resourceBundleUtil" bean on the first call and caches it in the field.
        // Later calls, or a value passed to the setter beforehand, skip the registry.
        if (resourceBundleUtil == null) {
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
            resourceBundleUtil = (ResourceBundleUtil) appRegistry.getBean("resourceBundleUtil");
        }
        return resourceBundleUtil;
    }

    public void setResourceBundleUtil(ResourceBundleUtil r) {
        this.resourceBundleUtil = r;
    }

    /**
     * Protected so subclasses read these collaborators directly; each one stays null until its
     * setter runs.
     */
    protected DAO _dao;
    protected AuthorizationManager _authorizationManager;
    protected ConfigurationService _configurationService;

    public DAO getDAO() {
        return _dao;
    }

    public void setDAO(DAO dao) {
        this._dao = dao;
    }

    /**
     * There is no getter for this field, so only subclasses reach the manager, through the
     * protected field.
     */
    public void setAuthorizationManager(AuthorizationManager manager) {
        this._authorizationManager = manager;
    }

    public void setConfigurationService(ConfigurationService cs) {
        this._configurationService = cs;
    }

    public ConfigurationService getConfigurationService() {
        return _configurationService;
    }

}

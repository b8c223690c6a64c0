package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

/**
 * Base class for rule services, holding the shared collaborators.
 */
public class RulesBaseServiceImpl {

    /**
     * All collaborators start null and are filled only through the setters below. Only
     * _authorizationManager has a registry fallback, in getUser.
     */
    protected DAO _dao;
    protected DAO _transactionRepositoryDAO;
    protected AuthorizationManager _authorizationManager;
    protected ConfigurationService _configurationService;
    protected MultiOrgService _multiOrgService;

    /**
     * Constructor.
     */
    public RulesBaseServiceImpl() {
        super();
    }

    // Interface: DAO

    /**
     * Set the DAO.
     *
     * @param dao DAO.
     */
    public void setDAO(DAO dao) {
        _dao = dao;
    }
    
    
    /**
     * Set the Multi Org Service
     *
     * @param multiOrgService service. 
     */
    public void setMultiOrgService(MultiOrgService multiOrgService) {
    		_multiOrgService = multiOrgService;
    }

    /**
     * Set the Transaction Repository DAO.
     *
     * @param dao Transaction Repository DAO. 
     */
    public void setTransactionRepositoryDAO(DAO dao) {
        // This is a separate DAO from _dao, but both have the same type, so wiring one in place of
        // the other compiles and runs against the wrong store.
        _transactionRepositoryDAO = dao;
    }

    // Interface: AuthorizationManager

    /**
     * Set the AuthorizationManager.
     *
     * @param manager Authorization Manager.
     */
    public void setAuthorizationManager(AuthorizationManager manager) {
        _authorizationManager = manager;
    }

    /**
     * Set the ConfigurationService.
     *
     * @param configurationService Configuration service.
     */
    public void setConfigurationService(ConfigurationService configurationService) {
        _configurationService = configurationService;
    }

    // Helpers

    /**
     * Get the user's user name.
     *
     * @return The user's user name.
     * @throws AuthorizationException If the user is not seated.
     */
    protected String getUser() throws AuthorizationException {
        String result = null;

        // The manager is looked up lazily only when it was never injected. Once it is found, it is
        // cached in the field, so later calls skip the registry.
        if (_authorizationManager == null) {
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
            // This cast fails if the bean registered under this name is not an
            // AuthorizationManager.
            _authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
        }

        result = _authorizationManager.getUsername();

        return result;
    }

}

package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;

/**
 * Provides some functionality common across multiple 
 * base rule service objects.
 */
public class RulesBaseServiceImpl {

    /**
     * Main DAO.
     */
    protected DAO _dao ;

    /**
     * Historical report warehouse DAO.
     */
    protected DAO _reportHistoryWarehouseDAO ;

    /**
     * Authorization manager.
     */
    protected AuthorizationManager _authorizationManager ;
    
    /**
     * Configuration service
     */
    protected ConfigurationService _configurationService ;

    /**
     * Multi org service
     */
    protected MultiOrgService _multiOrgService ;

    /**
     * Set method for the main DAO.
     * 
     * @param aDAO the dao
     */
    public void setDAO( 
        DAO aDAO 
      ) 
      {
        _dao = aDAO ;
      }

    /**
     * Set method for the multi org service.
     *
     * @param aMultiOrgService -- the MultiOrgService to use
     */
    public void setMultiOrgService(MultiOrgService aMultiOrgService) {
        _multiOrgService = aMultiOrgService ;
    }


    /**
     * Set method for the historical report warehouse DAO.
     * 
     * @param dao the dao
     */
    public void setReportHistoryWarehouseDAO(DAO dao) {
        _reportHistoryWarehouseDAO = dao;
    }

    /**
     * Set method for the manager.
     * 
     * @param aManager the authorization manager
     */
    public void setAuthorizationManager( 
        AuthorizationManager aManager 
      ) 
      {
        _authorizationManager = aManager ;
      }

    /**
     * Set method for the configuration service.
     * 
     * @param aConfigurationService the configuration service
     */
    public void setConfigurationService( 
    		ConfigurationService aConfigurationService 
      ) 
      {
        _configurationService = aConfigurationService ;
      }

    /**
     * Find the current user ID. Use the authorization manager if
     * possible, looking it up in the app registry when it is not set.
     * Otherwise pick the system username. 
     * 
     * @return username
     */
    protected String getUser() 
        throws AuthorizationException
      {
        // An injected manager always wins. The registry lookup runs only when no setter was
        // called, and its result is kept in the field, so later calls skip the lookup.
        if( _authorizationManager == null )
          {
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry() ;
            // The cast fails with ClassCastException if the bean registered as
            // "authorizationManager" is of another type.
            _authorizationManager = (AuthorizationManager) 
                appRegistry.getBean( "authorizationManager" ) ;
          }
        try
          {
            // Normally the user comes from the authorization manager.
            return _authorizationManager.getUsername() ;
          }
        catch( AuthorizationException badNews )
          {
            // On AuthorizationException the result falls back to the operating-system account
            // running the JVM. That is not the application user, so audit values may differ.
            return System.getProperty( "user.name" ) ;
          }
      }

}

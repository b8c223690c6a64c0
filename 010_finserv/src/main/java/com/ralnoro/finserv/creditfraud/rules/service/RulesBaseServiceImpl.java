package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

/**
 * Base service class for any service in the rules admin application tier.
 */
public class RulesBaseServiceImpl
{
	/**
	 * Main data access object, set through setDAO. Subclasses read these protected fields
	 * directly, so each one stays null until its setter has run.
	 */
	protected DAO							        _dao;
	/**
	 * A second DAO, separate from _dao, used only for report history. Nothing here falls back to
	 * _dao if it is left unset.
	 */
	protected DAO							        _reportHistoryWarehouseDAO;
	/**
	 * May be left null if setAuthorizationManager is never called. getUser() fills it in from the
	 * application registry in that case.
	 */
	protected AuthorizationManager		_authorizationManager;
	/**
	 * Set only through setConfigurationService. There is no fallback lookup, unlike
	 * _authorizationManager.
	 */
	protected ConfigurationService		_configurationService;
	/**
	 * Set only through setMultiOrgService. There is no fallback lookup, so it stays null unless
	 * injected.
	 */
	protected MultiOrgService	        _multiOrgService;


	/**
	 * Set the {@link DAO }.
   */
	public void setDAO( DAO dao ){ _dao = dao; }
	
	
	/**
	 * Set the {@link MultiOrgService }.
   */
	public void setMultiOrgService( MultiOrgService s ){ _multiOrgService = s; }
	
	
	/**
	 * Set the report history access object.
   */
	public void setReportHistoryWarehouseDAO( DAO dao ){ _reportHistoryWarehouseDAO = dao; }
	
	
	/**
	 * Set the {@link AuthorizationManager }.
   */
	public void setAuthorizationManager( AuthorizationManager a ){ _authorizationManager = a; }
	
	/**
	 * Set the {@link ConfigurationService }.
	 */
	public void setConfigurationService( ConfigurationService cs ){ _configurationService = cs; }
	

	/**
	 * Return the user name from the authorization manager.
	 * @return String user name
	 */
	protected String getUser() throws AuthorizationException
	{
		// Falls back to the registry only when no manager was injected. Once fetched, the bean is
		// kept in the field, so later calls on this instance skip the lookup.
		if(	_authorizationManager == null )
		{
			AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
			// The cast throws ClassCastException if the registry's "authorizationManager" bean is
			// of another type. That is an unchecked exception, not the declared
			// AuthorizationException.
			_authorizationManager =	(AuthorizationManager)appRegistry.getBean( "authorizationManager" );
		}
		
		// The name is whatever the manager reports for the current user, returned unchanged.
		String userName = _authorizationManager.getUsername();
		
		return userName;
	}
}

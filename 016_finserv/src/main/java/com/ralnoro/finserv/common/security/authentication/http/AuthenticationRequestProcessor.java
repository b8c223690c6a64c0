/*
 * Struts Tiles request processor that does the same session login check as the servlet filter,
 * inside processPreprocess, where a false return stops Struts from handling the request. init gets
 * the authentication service and authorization manager from the AppRegistry after the parent is
 * set up. A request goes on if its Struts path is exactly the logout path, once its session is
 * cleared. It also goes on if its session already holds a principal, or if the service
 * authenticates it and continueRequest agrees.
 */
package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.tiles.TilesRequestProcessor;

public class AuthenticationRequestProcessor extends TilesRequestProcessor {

	private HttpAuthenticationService _httpAuthenticationService;
	private AuthorizationManager _authorizationManager;

	@Override
	public void init(ActionServlet servlet, ModuleConfig moduleConfig) throws ServletException {
		super.init( servlet, moduleConfig);
		
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		
		AuthenticationService authenticationService = (AuthenticationService) appRegistry.getBean("authenticationService");
		try {
			_httpAuthenticationService = (HttpAuthenticationService) authenticationService;
		} catch (ClassCastException e) {
			throw new ServletException("The Authentication Service configured does not extend HttpAuthenticationException and thus cannot be used in Http environment.");
		}
		
		_authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
		
	}

	public boolean processPreprocess(HttpServletRequest request, HttpServletResponse response) {
		
		String path = null;
		try {
			// processPath is inherited; on IOException the path stays null, which never equals the
			// logout path, so the request falls through to the login checks.
			path = processPath(request, response);
		} catch (IOException ioe) {
			if (log.isInfoEnabled()) {
				log.info("Error determining Path "+ioe );
			}
		}
		
		if( AuthenticationConstants.APP_LOGOUT.equals( path ) ) {        
            logOut( request );
            // Returning true lets Struts go on to process the logout path itself, with the session
            // already invalidated.
            return true;
        }
		
		/* If the user is already logged in just pass them by */
		if( isAuthenticated( request ) ) {
			return true;
		}
		
		// When authentication gives null, the method returns false and Struts does no further
		// processing, leaving the response to the service.
		AuthorizedPrincipal p = _httpAuthenticationService.authenticate( request, response );
		if( p != null ) {
		    
			_authorizationManager.setPrincipal(p);
			
			login( p, request, response );
			
			return _httpAuthenticationService.continueRequest( request, response );	
		}

		return false;
	}
	
	/**
	 * @param request
	 * @return true if the session holds a user principal
	 */
	private boolean isAuthenticated( HttpServletRequest request ) {
		/* Get the current session */
		HttpSession session = request.getSession(false);
		
		if( session == null ) {
			return false;
		}
		
		/* Get the users Principal */
		AuthorizedPrincipal p = (AuthorizedPrincipal)session.getAttribute(AuthenticationConstants.APP_USER_PRINCIPAL);
		if( p != null ) {
		    // The principal is put on the authorization manager as a side effect of the check, so
		    // later code in this request can read it.
		    _authorizationManager.setPrincipal(p);
		    
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clears the Session and logs out
	 */
	private void logOut( HttpServletRequest request ) {
		HttpSession session = request.getSession(false);
		if( session == null ) {
			/* we're already logged out */
			return;
		}
		
		/* Clear User Principal */
		session.setAttribute(AuthenticationConstants.APP_USER_PRINCIPAL, null);
		// As with the line above, a null value removes the attribute under the Servlet API; the
		// session is then invalidated.
		session.setAttribute(AuthenticationConstants.APP_USERNAME, null );
		synchronized (session) {
		    session.invalidate();
		}
	}
	
	/**
	 * @param p
	 */
	private void login( AuthorizedPrincipal p, HttpServletRequest request, HttpServletResponse response ) {
		
		/* Login here, on a fresh session carrying over the existing attributes */
		Map<String, Object> attributes = new HashMap<String, Object>();
		// Copying the attributes before invalidating and restoring them on a newly created session
		// gives the logged-in user a new session id while keeping the data already in the session.
		HttpSession oldSession = request.getSession(false);
		if( oldSession != null ) {
			for( Enumeration<?> names = oldSession.getAttributeNames(); names.hasMoreElements(); ) {
				String name = (String) names.nextElement();
				attributes.put( name, oldSession.getAttribute( name ) );
			}
			oldSession.invalidate();
		}
		HttpSession session = request.getSession();
		for( Map.Entry<String, Object> entry : attributes.entrySet() ) {
			session.setAttribute( entry.getKey(), entry.getValue() );
		}
		
		/* Add the User Principal */
		session.setAttribute(AuthenticationConstants.APP_USER_PRINCIPAL, p);
		
		/* Add the username */
		session.setAttribute(AuthenticationConstants.APP_USERNAME, p.getUsername() );
	}

}

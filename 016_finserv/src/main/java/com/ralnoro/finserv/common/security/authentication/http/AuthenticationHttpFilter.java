/*
 * Servlet filter that lets a request through only when a principal is kept in its HTTP session.
 * init takes the authentication service, the authorization manager and an optional logout target
 * from the AppRegistry. A logout request is forwarded and then has its session cleared. A session
 * already holding a principal passes down the chain, and any other request must first be
 * authenticated by the service. On every path the principal on the authorization manager is reset
 * to null at the end.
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
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationHttpFilter implements Filter {
	
	private static final String APPLICATION_LOGOUT_FORWARD = "applicationLogoutForward"; 
	private static final Log log = LogFactory.getLog( AuthenticationHttpFilter.class );

	HttpAuthenticationService _httpAuthenticationService;
	private AuthorizationManager _authorizationManager;
	private String _applicationLogoutForward = AuthenticationConstants.APP_LOGOUT_PAGE;

	public void init(FilterConfig fc) throws ServletException {
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		
		AuthenticationService authenticationService = (AuthenticationService) appRegistry.getBean("authenticationService");
		try {
			// A service of the wrong type throws ClassCastException here, which becomes a
			// ServletException, so the filter refuses to start.
			_httpAuthenticationService = (HttpAuthenticationService) authenticationService;
		} catch (ClassCastException e) {
			throw new ServletException("The Authentication Service configured does not extend HttpAuthenticationException and thus cannot be used in Http environment.");
		}
		
		_authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
		
		// The logout target is optional; containsBean is checked first because getBean on an
		// unknown name fails in the Spring-backed registry, and without the bean the loggedOut.jsp
		// default stays.
		if( appRegistry.containsBean( APPLICATION_LOGOUT_FORWARD ) ) {
		    _applicationLogoutForward = (String)appRegistry.getBean( APPLICATION_LOGOUT_FORWARD ); 
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) 
					throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		
		try {
		if( isLogoutRequest( request ) ) {
		    if( log.isDebugEnabled() ){
		        log.debug("Logout Requested. Forwarding to "+_applicationLogoutForward);
		    }
		    // The forward runs before the session is cleared, so the logout page is rendered while
		    // the old session still exists.
		    request.getRequestDispatcher( _applicationLogoutForward ).forward( request, response );
		    logOut( request );
		} else {
		    if( isAuthenticated( request ) ) {
		        if( log.isDebugEnabled() ) {
		            log.debug("User already authenticated.");
		        }
		        chain.doFilter( request, response );
		    } else {
		        if( log.isDebugEnabled() ) {
		            log.debug("Attempting user authentication.");
		        }
		        // A null principal means authentication did not succeed; the chain is then not
		        // called, and the response is left to whatever the service produced.
		        AuthorizedPrincipal p = _httpAuthenticationService.authenticate( request, response );
				if( p != null ) {
				    
				    if( log.isDebugEnabled() ) {
				        log.debug("Authentication Successful. User:"+p.getUsername());
				    }
				    
				    // Setting the principal before login and the chain lets code further down the
				    // chain read it from the authorization manager during this request.
				    _authorizationManager.setPrincipal(p);
				    
					login( p, request, response );
					
					/* Authentication Complete */
					if( _httpAuthenticationService.continueRequest( request, response ) ) {
						chain.doFilter(request, response);
					}
					
				}
		    }
		}
		
		} finally {
		if( log.isDebugEnabled() ){
		    log.debug("Removing User Principal");
		}
		
		// This runs on every exit, including exceptions from the chain, so a principal set by
		// isAuthenticated or after authenticate is not left on the authorization manager.
		_authorizationManager.setPrincipal(null);
		}
	}
	
	/**
	 * @param p
	 */
	private void login( AuthorizedPrincipal p, HttpServletRequest request, HttpServletResponse response ) {
		
		/* Login here */
		HttpSession oldSession = request.getSession(false);
		// The attributes are copied out before the old session is invalidated and put back on a
		// newly created one, so the logged-in user gets a new session id but keeps existing
		// session data.
		Map attributes = new HashMap();
		if( oldSession != null ) {
			Enumeration names = oldSession.getAttributeNames();
			while( names.hasMoreElements() ) {
				String name = (String)names.nextElement();
				attributes.put( name, oldSession.getAttribute(name) );
			}
			oldSession.invalidate();
		}
		HttpSession session = request.getSession();
		for( Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry)it.next();
			session.setAttribute( (String)e.getKey(), e.getValue() );
		}
		
		/* Add the User Principal */
		session.setAttribute(AuthenticationConstants.APP_USER_PRINCIPAL, p);
		
		/* Add the username */
		session.setAttribute(AuthenticationConstants.APP_USERNAME, p.getUsername() );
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
		session.removeAttribute(AuthenticationConstants.APP_USER_PRINCIPAL);
		session.removeAttribute(AuthenticationConstants.APP_USERNAME);
		
		synchronized (session) {
		    session.invalidate();
		}
	}
	
	/**
	 * @param request
	 * @return true if the request path contains the logout path
	 */
	private boolean isLogoutRequest( HttpServletRequest request ) {
	    // Example: URI /app/accounts/logOut with context path /app leaves /accounts/logOut, which
	    // contains /logOut and counts as a logout.
	    String fullURI = request.getRequestURI();
	    
	    /* The context path is stripped off the uri */
	    String appURI = request.getContextPath();
	    
	    /* See if the URI (without the context path) contains AuthenticationConstants.APP_LOGOUT  */
	    return fullURI.substring( appURI.length() ).indexOf( AuthenticationConstants.APP_LOGOUT ) > -1; 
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
		    // Besides answering, this puts the stored principal on the authorization manager for
		    // the current request; the finally block in doFilter removes it.
		    _authorizationManager.setPrincipal(p);
			return true;
		}
		
		return false;
	}

	public void destroy() {
	    // No Operation
	}
}

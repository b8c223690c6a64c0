/*
 * Authenticates each HTTP request before it reaches the rest of the filter chain. A request whose
 * session already holds a "PRINCIPAL" attribute is passed straight on. Otherwise the configured
 * HttpAuthenticationService is asked for a principal. On success the principal goes into a session
 * with a new id, is audited and gets a CSRF token, and then the service decides whether the chain
 * runs. init must run first to look up both beans, and the principal set on the authorization
 * manager is cleared whenever doFilter exits.
 */
package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationHttpFilter implements Filter {
	
	private static final Logger audit = LogManager.getLogger("Audit.User");
	private static final Logger log=LogManager.getLogger(AuthenticationHttpFilter.class);

	/**
	 * Same bean as authenticationService, held under the HTTP type; init throws ServletException
	 * when the cast fails.
	 */
	HttpAuthenticationService _httpAuthenticationService;
	private AuthorizationManager _authorizationManager;
	
	public void init(FilterConfig fc) throws ServletException {
		
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		AuthenticationService authenticationService = (AuthenticationService)appRegistry.getBean("authenticationService"); 

		try {
			_httpAuthenticationService = (HttpAuthenticationService)authenticationService;
		} catch ( ClassCastException e ){
			throw new ServletException("The Authentication Service configured does not extend HttpAuthenticationException and thus cannot be used in Http environment.");
		}
		_authorizationManager = (AuthorizationManager)appRegistry.getBean("authorizationManager"); 
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		
		HttpServletRequest request=(HttpServletRequest)req;
		HttpServletResponse response=(HttpServletResponse)res;
		
		try {
		// isAuthenticated also sets the session's principal on the authorization manager, so code
		// further down the chain can read it.
		if ( isAuthenticated(request) ){
			if ( log.isDebugEnabled()){
				log.debug("User already authenticated.");
			}
			chain.doFilter(request, response);
		}
		else{
			if ( log.isDebugEnabled()){
				log.debug("Attempting user authentication.");
			}
			AuthorizedPrincipal p= _httpAuthenticationService.authenticate(request, response);
			// A null result means no login; the implementations shown have already forwarded to a
			// login or nologin page, so the chain is not run.
			if ( p != null ){
				//authentication successful
				if ( log.isDebugEnabled()){
					log.debug("Authentication Successful. User:"+ p.getUsername());
				}
				//Bind Principal
				_authorizationManager.setPrincipal(p);
				//bind login information
				login(p,request,response);
				if (_httpAuthenticationService.continueRequest(request, response)){
					chain.doFilter(request, response);
				}
			}

		}
		} finally {
		//Unbind principal
		if ( log.isDebugEnabled()){
			log.debug("Removing User Principal");
		}

		// In finally, so the principal set during this request is cleared even when the chain or
		// authentication throws.
		_authorizationManager.setPrincipal(null);
		}

	}

	private void login(AuthorizedPrincipal p, HttpServletRequest request,HttpServletResponse response) {
		

		//bind principal to session
		if ( request.getSession(false) != null ){
			// Gives an existing pre-login session a new id while keeping its attributes, so an id
			// issued before login is not the one that carries the principal.
			request.changeSessionId();
		}
		HttpSession session=request.getSession();
		
		session.setAttribute("PRINCIPAL",p);
		session.setAttribute("username",p.getUsername());
		
		// Audit and last-login failures are printed and swallowed, so neither stops a login whose
		// session is already populated; doFilter sets the principal before calling login, so the
		// manager already holds it here.
		try {
			audit.info("Login " + _authorizationManager.getUsername());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			_authorizationManager.updateLastLoginTime(p.getUsername());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		CSRFProtectionAspect.aspectOf().addCSRFTokenToSession(request, response);
		
	}

	private boolean isAuthenticated(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if ( session == null ){
			return false;
		}
		AuthorizedPrincipal p =(AuthorizedPrincipal) session.getAttribute("PRINCIPAL");
		if ( p != null ){
			_authorizationManager.setPrincipal(p);
			return true;
		}

		return false;
	}



	public void destroy() {
	}


}

/*
 * Implements form login. A request whose path contains "commonAuthentication" is treated as a
 * submitted login form, and its username is turned into a principal through the
 * AuthorizationManager. Every other unauthenticated request, and every failed attempt, is
 * forwarded to login.jsp. With continue-after-relogin enabled, that forward carries the original
 * path and parameters as request attributes, and continueRequest then tells the calling filter
 * whether to run the chain. setAuthorizationManager must be called before any authentication.
 */
package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Internal Authentication System. Login page is displayed and the user submits the login form.
 * 
 */
public abstract class InternalHttpAuthenticationService implements HttpAuthenticationService {
	
	protected static final Logger log=LogManager.getLogger(InternalHttpAuthenticationService.class);

	protected AuthorizationManager _authorizationManager;
	/**
	 * Defaults to false; then prepareLogin adds no attributes and continueRequest always returns
	 * true.
	 */
	private boolean _continueAfterRelogin;
	
	public void setContinueAfterRelogin(boolean flag){
		_continueAfterRelogin = flag;
	}
	
	
	/**
	 * Sets the authorization Manager for this class. This is used to fetch a principal
	 * for the user being authenticated.
	 * 
	 * @param manager
	 */
	public void setAuthorizationManager(AuthorizationManager manager){
		this._authorizationManager = manager;
	}
	

	/**
	 * An empty username is rejected up front; otherwise the result is the principal from
	 * createPrincipal, with a null principal and an AuthorizationException mapped to different
	 * message keys.
	 */
	@Override
	public AuthorizedPrincipal authenticate(String username, String password) throws AuthenticationException {
		
		if ( StringUtil.isEmpty(username) ){
			//Error during authentication
			throw new AuthenticationException(new ResourceEntry("fcm.exp.defaultPasswordAuthenticationService.noUsername.txt"));
		}
		try {
			if ( log.isDebugEnabled()){
				log.debug("Attempting Getting Principal for User:"+username);
			}
			
			AuthorizedPrincipal p = _authorizationManager.createPrincipal(username);
			if ( p == null ){
				if ( log.isDebugEnabled()){
					log.debug("Unable to fetch principal for User:"+username);
				}
				throw new AuthenticationException ( new ResourceEntry("fcm.exp.externalHttpAuthenticationService.noProfile.fmt.txt", new String[] {username}) );				
			}
			if ( log.isDebugEnabled()){
				log.debug("Principal Created for User:"+username);
			}
			return p;
		} catch (AuthorizationException e) {
			e.printStackTrace();
			throw new AuthenticationException ( new ResourceEntry("fcm.exp.externalHttpAuthenticationService.errorProfile.txt") );					 

		}
		
	}

	@Override
	public AuthorizedPrincipal authenticate(HttpServletRequest request, HttpServletResponse response) {
		
		if ( isAuthenticationRequest(request)){
			if ( log.isDebugEnabled()){
				log.debug("Authentication Request.");
			}
			String username = request.getParameter("username");
			String password = request.getParameter("password");
			
			//hasn't been validated so attempt to validate
			try {
				if ( log.isDebugEnabled()){
					log.debug("Attempting Authentication for User:"+username);
				}
				// A failed attempt stores the localized message as "loginError" and falls through
				// to the login forward below, so the form is shown again with the error.
				return  authenticate(username, password );
			} catch (AuthenticationException ae) {
				if ( log.isDebugEnabled()){
					log.debug("Failed Authentication for User:"+username+".  Error:"+ae.getMessage());
				}
				request.setAttribute("loginError", ae.getLocalizedMessage(request.getLocale()));
				
			}
		}
		
		//login error
	
		//not authenticated so show login
		try {
			if ( log.isDebugEnabled()){
				log.debug("User not authenticated so forward to login.");
			}
	
			prepareLogin(request);
			request.getRequestDispatcher("login.jsp")
				.forward(request,response);			
		} catch ( ServletException e ){
		} catch ( IOException e ){			
		}
		// Null is returned whether or not the forward succeeded, since forward failures are
		// swallowed above; the calling filter then skips the chain.
		return null;

	}

	
	
	private boolean isAuthenticationRequest(HttpServletRequest request) {

		String fullURI = request.getRequestURI();
		String appURI  = request.getContextPath();
		
		// Matches anywhere in the path after the context; e.g. context "/app" and URI
		// "/app/commonAuthentication.do" leave "/commonAuthentication.do", which matches.
		return fullURI.substring(appURI.length()).indexOf("commonAuthentication") > -1;
	}

	private void prepareLogin(HttpServletRequest request) {
		if ( _continueAfterRelogin){
			String previousURI = request.getParameter("URI");
			// A non-empty URI parameter wins; otherwise the current path without the context is
			// kept, e.g. "/app/report/view" with context "/app" becomes "/report/view".
			if ( StringUtil.isEmpty(previousURI)){
				String fullURI = request.getRequestURI();
				String appURI  = request.getContextPath();	
				previousURI = fullURI.substring(appURI.length());

			}
			prepareLogin(request,previousURI);
		}
	}
	
	private void prepareLogin(HttpServletRequest request, String URI) {
		
		if ( _continueAfterRelogin ){
			request.setAttribute("APPURI", request.getContextPath());
			request.setAttribute("URI", URI);
			//add all parms
			Enumeration requestParms = request.getParameterNames();
			ArrayList parms = new ArrayList();
			String parmName;
			String parmValue;
			ParameterContent pc;
			while ( requestParms.hasMoreElements() ){
				parmName= (String) requestParms.nextElement();
				// getParameter returns only the first value of a repeated parameter, so each name
				// gets one ParameterContent entry.
				parmValue = request.getParameter(parmName);
				pc = new ParameterContent();
				pc.setName(parmName);
				pc.setValue(parmValue);
				parms.add(pc);
			}
			request.setAttribute("parms",parms);
			
		}
	}

	/* 
	 * Returns true if we are to continue this request after a login.
	 * 
	 * Note AuthenticationHttpFilter populates session if successful
	 */
	@Override
	public boolean continueRequest(HttpServletRequest request,HttpServletResponse response) {
		
		// With the flag set, this returns false only when the URI parameter is present and
		// non-empty, so the filter skips the chain for such a request; without the flag every
		// request continues.
		if ( _continueAfterRelogin){  
			String previousURI = request.getParameter("URI");
			if ( StringUtil.isEmpty(previousURI)){
				return true;
			}
			else {
				return false;
			}
			
		}
		else 
			return true;
	}

}

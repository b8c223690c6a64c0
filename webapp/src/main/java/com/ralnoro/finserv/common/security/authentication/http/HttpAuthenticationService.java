package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface that to be implement by HTTP specific Authentication Schemes. 
 */
public interface HttpAuthenticationService extends AuthenticationService {
	
	/**
	 * 
	 * 
	 * @param request
	 * @param response
	 * return Authroized Arincipal.  If null is return then we are to show login page
	 */
	public AuthorizedPrincipal authenticate(HttpServletRequest request, HttpServletResponse response);
	
	/**
	 * Returns false if user should not continue say because we are display the login page.
	 * This normally is the case when authentication is internal to the system
	 * 
	 * @param request
	 * @param response
	 * @return whether the request should continue
	 */
	public boolean continueRequest(HttpServletRequest request, HttpServletResponse response);
}

package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This interface is for the use of authenticating a user in an HTTP environment. It adds two methods: authenticate (but the HttpRequest included)
 * continueRequest. Therefore it cannot be used in Swing environments.
 */
public interface HttpAuthenticationService extends AuthenticationService {

	/**
	 * This method does the Authenticating for a user. In this case it allows the Authentication Service access to the HTTP Request in case it
	 * interrogate the Request, Headers, Cookies, or anything else. It extends AuthenticationService allowing it not to be used in Swing.
	 * @param request a <code>HttpServletRequest</code> representing the request.
	 * @param response a <code>HttpServletResponse</code> representing the response.
	 * @return AuthorizedPrincipal will return the AuthorizedPrincipal in case authentication was successful.
	 */
	public AuthorizedPrincipal authenticate(HttpServletRequest request,HttpServletResponse response);
		
	/**
	 * Handles the logic to see if the request should be continued. Some authentication services will require a re-login which will have its own
	 * mechanism of dealing with the authentication.
	 * @param request a <code>HttpServletRequest</code> representing the request.
	 * @param response a <code>HttpServletResponse</code> representing the response.
	 * @return a <code>boolean</code> which determines if the request should continue.
	 */
	public boolean continueRequest(HttpServletRequest request, HttpServletResponse response);
}

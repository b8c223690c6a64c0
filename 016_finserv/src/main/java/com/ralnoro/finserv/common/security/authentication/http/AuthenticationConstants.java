/*
 * Shared names for the login flow: session keys for the principal and username, a request key for
 * login errors, and page or path targets.
 */
package com.ralnoro.finserv.common.security.authentication.http;

public class AuthenticationConstants {

	/** Application Constants **/
	public static final String APP_AUTHENTICATION = "commonAuthenticatation";
	public static final String APP_LOGIN_PAGE = "login.jsp";
	/**
	 * The servlet filter matches this anywhere in the request path, while the Struts request
	 * processor needs it as the exact path.
	 */
	public static final String APP_LOGOUT = "/logOut";
	public static final String APP_LOGOUT_PAGE = "loggedOut.jsp";
	public static final String APP_USERNAME = "username";
	public static final String APP_PASSWORD = "password";
	public static final String APP_USER_PRINCIPAL = "PRINCIPAL";
	public static final String LOGIN_ERROR = "loginError";
	public static final String APP_NOLOGIN = "nologin.jsp";
	public static final String APP_HOME = "/";
	
}

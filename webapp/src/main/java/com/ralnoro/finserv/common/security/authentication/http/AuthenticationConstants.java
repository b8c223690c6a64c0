/*
 * Shared strings for the authentication filters and services: path fragments matched against
 * request URIs, forward targets for the login, logout and failure pages, and session and request
 * keys.
 */
package com.ralnoro.finserv.common.security.authentication.http;

/**
 * Define Application Constants used throughout the security packages
 */
public class AuthenticationConstants {
	/**
	 * Any request whose path after the context path contains this text is treated as a login form
	 * submit.
	 */
	public final static String APP_AUTHENTICATION="commonAuthenticatation";
	public final static String APP_LOGIN_PAGE="login.jsp";
	public final static String APP_LOGOUT="/Logoff";
	public final static String APP_LOGOUT_PAGE="loggedOut.jsp";
	/**
	 * Used both as the login form's parameter name and as the session key for the signed-in
	 * username.
	 */
	public final static String APP_USERNAME="username";
	public final static String APP_PASSWORD="password";
	public final static String APP_USER_PRINCIPAL="PRINCIPAL";
	public final static String LOGIN_ERROR="loginError";
	public final static String APP_NOLOGIN="nologin.jsp";
	public final static String APP_HOME="/";
}

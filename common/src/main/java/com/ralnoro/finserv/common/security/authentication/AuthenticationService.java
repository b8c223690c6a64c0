package com.ralnoro.finserv.common.security.authentication;

import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;

/**
 * This object is responsible for 'SECURING' the application, and then initializing the users security profile. It can secure the application
 * however it wants.
 */
public interface AuthenticationService {

	public static final String BEAN_NAME = "authenticationService";

	/**
	 * This method does the Authenticating for a user. It has no direct reference of the http environment but does extend AuthenticationException in
	 * order to be used in Swing.
	 * @param username a <code>String</code> with the Username to be validated.
	 * @param password a <code>String</code> with the password to be used in the validation.
	 * @return AuthorizedPrincipal will return the AuthorizedPrincipal in case authentication was successful.
	 * @throws AuthenticationException will throw this exception in case the user could not be authenticated.
	 */
	public AuthorizedPrincipal authenticate(String username, String password) throws AuthenticationException;
}

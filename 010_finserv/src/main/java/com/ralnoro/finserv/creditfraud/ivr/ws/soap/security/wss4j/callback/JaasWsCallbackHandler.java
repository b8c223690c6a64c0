/*
 * Validates WS-Security username tokens by decoding the supplied password and checking the name
 * and password with an authentication service. When the security framework sends its cleanup
 * callback, it clears the principal held by the authorization manager. Both services are looked up
 * once, in the constructor, and reused for every callback this instance handles.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.soap.security.wss4j.callback;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.IOException;

import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;
import org.springframework.ws.soap.security.callback.CleanupCallback;
import org.springframework.ws.soap.security.wss4j.Wss4jSecurityValidationException;
import org.springframework.ws.soap.security.wss4j.callback.AbstractWsPasswordCallbackHandler;

public class JaasWsCallbackHandler extends AbstractWsPasswordCallbackHandler {
	
	private AuthenticationService _authenticationService;
	private AuthorizationManager _authorizationManager;
			
	/**
	 * Fetches both collaborators by bean name from the application registry, so that registry must
	 * already be set up when the handler is built. A bean of another type makes the cast throw
	 * ClassCastException here.
	 */
	public JaasWsCallbackHandler() {
		_authenticationService = (AuthenticationService) AppRegistryFactory.getAppRegistry().getBean("jaasAuthenticationService");
		_authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
	}

	/**
	 * Authenticates the user against the JAAS authentication service.
	 *
	 * @param callback the callback
	 * @throws IOException in case of I/O errors
	 * @throws UnsupportedCallbackException in case of unsupported callback
	 * @throws Wss4jSecurityValidationException
	 * 			in case of invalid password or password decoding errors
	 */
	@Override
	protected void handleUsernameTokenUnknown(WSPasswordCallback callback) throws IOException, UnsupportedCallbackException
	{
		String username = callback.getIdentifer();
		try
		{
			// The raw token password is decoded before authentication, so a decoding failure is
			// reported the same way as a rejected login.
			_authenticationService.authenticate(username, SasPasswordString.decode(callback.getPassword()));
		}
		catch (AuthenticationException e)
		{
			logger.debug(e);
			// Either failure becomes a Wss4jSecurityValidationException carrying only the original
			// message, while the full exception is logged at debug level.
			throw new Wss4jSecurityValidationException(e.getMessage());
		}
		catch (SasPasswordEncodingException e)
		{
			logger.debug(e);
			throw new Wss4jSecurityValidationException(e.getMessage());
		}
	}
	
	@Override
	protected void handleCleanup(CleanupCallback callback) throws IOException, UnsupportedCallbackException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Removing principal from auth mgr");
		}
		
		_authorizationManager.setPrincipal(null);
	}
}

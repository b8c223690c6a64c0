/*
 * Handles WS-Security username tokens by passing only the token's user name, with an empty string
 * as the password, to an authentication service that is fetched by bean name when the handler is
 * built.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.soap.security.wss4j.callback;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;

import java.io.IOException;

import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityException;
import org.springframework.ws.soap.security.callback.CleanupCallback;
import org.springframework.ws.soap.security.wss4j.callback.AbstractWsPasswordCallbackHandler;

public class NoPasswordWsCallbackHandler extends AbstractWsPasswordCallbackHandler {
	AuthenticationService _as;
	public NoPasswordWsCallbackHandler() {
		_as = (AuthenticationService) AppRegistryFactory.getAppRegistry().getBean("authenticationService");
	}
	@Override
	protected void handleUsernameTokenUnknown(WSPasswordCallback callback)
			throws IOException, UnsupportedCallbackException {
		String username = callback.getIdentifer();
		try {
			// The password carried in the token is never read here; only the identifier goes to
			// the service.
			_as.authenticate(username,"");
		} catch (AuthenticationException e) {
			logger.debug(e.getMessage());
			// A rejected user surfaces as a WSSecurityException carrying the service's message.
			throw new WSSecurityException(e.getMessage());
		}
	}

	/**
	 * Cleanup does nothing, since this handler keeps no per-request state.
	 */
	@Override
	protected void handleCleanup(CleanupCallback callback) throws IOException,
			UnsupportedCallbackException {
	}

}

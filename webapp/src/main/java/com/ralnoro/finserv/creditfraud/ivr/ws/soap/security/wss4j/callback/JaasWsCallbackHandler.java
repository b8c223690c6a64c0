/*
 * Validates WS-Security username tokens by decoding the token's password and passing it, with the
 * identifier, to the "jaasAuthenticationService" bean. Both services are fetched from the
 * application registry in field initializers, so the registry must be available when the handler
 * is constructed. Authentication and decoding failures are rethrown as
 * Wss4jSecurityValidationException, which rejects the message. Once message validation finishes,
 * the cleanup callback clears the principal held by the authorization manager.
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

  private AuthenticationService _authenticationService = (AuthenticationService)AppRegistryFactory.getAppRegistry().getBean ("jaasAuthenticationService");
  private AuthorizationManager _authorizationManager = (AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager");

	/**
   * Handle the username token by delegating username/password validation to the JAAS authentication service.
   */
  protected void handleUsernameToken(WSPasswordCallback callback) throws IOException, UnsupportedCallbackException {
    String username = callback.getIdentifier();
    
    try {
      // The password in the token is encoded; it must be decoded with SasPasswordString before
      // authentication. A decoding failure is handled like a failed login.
      _authenticationService.authenticate(username, SasPasswordString.decode(callback.getPassword ()));
    } 
    catch (AuthenticationException e) {
      logger.debug(e);
      // Only the message text is carried into the validation exception; the original exception is
      // logged at debug level.
      throw new Wss4jSecurityValidationException(e.getMessage());
    }
    catch (SasPasswordEncodingException e) {
      logger.debug(e);
      throw new Wss4jSecurityValidationException(e.getMessage());
  }
  }

  /**
   * Removes the principal from the authorization manager after the validation of the message has completed.
   */
  protected void handleCleanup(CleanupCallback callback) throws IOException, UnsupportedCallbackException {
    if (logger.isDebugEnabled()) {
      logger.debug("Removing principal from auth mgr");
    }
    // Clearing the principal after each message keeps one request's identity from staying in the
    // authorization manager for later work.
    _authorizationManager.setPrincipal (null);

  }
}

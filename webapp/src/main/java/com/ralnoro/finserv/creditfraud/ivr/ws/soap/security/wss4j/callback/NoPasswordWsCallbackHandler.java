/*
 * Authenticates WS-Security username tokens by user name alone against the "authenticationService"
 * bean, fetched from the application registry when the handler is constructed. An authentication
 * failure is logged at debug level and rethrown as Wss4jSecurityValidationException, rejecting the
 * message. Cleanup does nothing, so no principal is cleared after validation.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.soap.security.wss4j.callback;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;

import java.io.IOException;

import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;
import org.springframework.ws.soap.security.callback.CleanupCallback;
import org.springframework.ws.soap.security.wss4j.Wss4jSecurityValidationException;
import org.springframework.ws.soap.security.wss4j.callback.AbstractWsPasswordCallbackHandler;

/**
 * This class sets the password to an empty string, so callers are authenticated by user name only.
 */
public class NoPasswordWsCallbackHandler extends AbstractWsPasswordCallbackHandler {

  AuthenticationService _as = (AuthenticationService)AppRegistryFactory.getAppRegistry().getBean ("authenticationService");

  public NoPasswordWsCallbackHandler() {
  }

  protected void handleUsernameToken(WSPasswordCallback callback) throws IOException, UnsupportedCallbackException {
    String username = callback.getIdentifier();
    try {
      // The password carried in the token is never read.
      _as.authenticate(username, "");
    }
    catch (AuthenticationException e) {
      logger.debug(e.getMessage());
      throw new Wss4jSecurityValidationException(e.getMessage());
    }
  }


  protected void handleCleanup(CleanupCallback callback) throws IOException, UnsupportedCallbackException {
  }
}

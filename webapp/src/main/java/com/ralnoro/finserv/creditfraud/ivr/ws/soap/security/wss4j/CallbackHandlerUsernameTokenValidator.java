package com.ralnoro.finserv.creditfraud.ivr.ws.soap.security.wss4j;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.validate.UsernameTokenValidator;

/**
 * Validates a plaintext UsernameToken by handing the user name and password to the callback
 * handler, which checks them (JaasWsCallbackHandler signs in through the sign-in service) and
 * throws when they are wrong.
 */
public class CallbackHandlerUsernameTokenValidator extends UsernameTokenValidator {

	@Override
	protected void verifyPlaintextPassword(UsernameToken usernameToken, RequestData data) throws WSSecurityException {
		WSPasswordCallback callback = new WSPasswordCallback(usernameToken.getName(), usernameToken.getPassword(),
				usernameToken.getPasswordType(), WSPasswordCallback.USERNAME_TOKEN, data);
		try {
			data.getCallbackHandler().handle(new Callback[] { callback });
		} catch (IOException e) {
			throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION, null, null, e);
		} catch (UnsupportedCallbackException e) {
			throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION, null, null, e);
		}
	}
}

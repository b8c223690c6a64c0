/*
 * Authenticates a username and password through a JAAS login context with the configured name,
 * then asks the authorization manager to build the principal for the resulting user. A callback
 * handler supplies the given name and password to the login modules. After a successful login, the
 * first principal in the subject, with any realm prefix removed, replaces the entered username.
 * The context is logged out before the principal is built. Login failures become an invalid
 * username or password error, and both authorization failures and a null principal become profile
 * errors.
 */
package com.ralnoro.finserv.common.security.authentication.jaas;

import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JaasAuthenticationServiceImpl implements AuthenticationService {
  private final static Log         log = LogFactory.getLog(JaasAuthenticationServiceImpl.class);
  /**
   * Must be supplied through the three-argument constructor or the setter before authenticate
   * reaches createPrincipal.
   */
  private AuthorizationManager _authorizationManager;
  private String                   _loginContextName;
  /**
   * Set only through its setter; while it is null or blank, principal names are used without
   * stripping.
   */
  private String                   _realmSeparator;
  
    
  public JaasAuthenticationServiceImpl()
  {
    this(null, null);
  }
    
  public JaasAuthenticationServiceImpl(String loginContextName)
  {
      this(loginContextName, null);
  }
  
  public JaasAuthenticationServiceImpl(String loginContextName, AuthorizationManager authorizationManager)
  {
      _authorizationManager = authorizationManager;
      _loginContextName = loginContextName;
  }


  public AuthorizedPrincipal authenticate(String username, String password) throws AuthenticationException {
    try {
      if (log.isDebugEnabled()) {
	log.debug("Recieved username:   " + username);
	log.debug("login context:  " + _loginContextName);
      }
      // Stays as the entered username when the subject is null or holds no principals.
      String principalName = username;
      CallbackHandler handler = new UsernamePasswordCallbackHandler(username, password);
      LoginContext loginContext = new LoginContext(_loginContextName, handler);
      loginContext.login();
      Subject subject = loginContext.getSubject();
      if (subject != null) {
	Iterator<Principal> iterator = subject.getPrincipals().iterator();
	if (iterator.hasNext()) {
	  // The first principal's name, without its realm prefix, is used as the user id.
	  principalName = stripRealm(iterator.next().getName());
	  if (log.isDebugEnabled())
	    log.debug("Setting principal name to " + principalName);
	}
      }
      // The login context is used only to verify the credentials and find the name, so it is
      // logged out before the principal is built.
      loginContext.logout();
      if (log.isDebugEnabled()) {
	log.debug("Recieved username:   " + username);
	log.debug("Principal username:  " + principalName);
      }
      
      AuthorizedPrincipal p;
      try {
        // An AuthorizationException from the manager is reported as a generic profile error, not
        // as bad credentials.
        p = _authorizationManager.createPrincipal(principalName);
      } catch (AuthorizationException e) {
        e.printStackTrace();
        throw new AuthenticationException("Error getting user profile.");
      }
      // A null result from the manager is treated as a user without a profile.
      if (p == null) {
	if (log.isDebugEnabled())
	  log.debug("Unable to fetch principal for User:" + principalName);
	throw new AuthenticationException("Unable to get profile for user: " + principalName);
      } else {
        if (log.isDebugEnabled())
  	  log.debug("Principal Created for User:" + principalName);
      }
      return p;
    }
    catch (LoginException e) {
      log.error(e);
      // The LoginException is kept as the cause, while the message stays generic.
      throw new AuthenticationException("Invalid Username/Password", e);
    }
  }

  private String stripRealm(String name)
  {
    // Removes everything up to and including the first occurrence of the separator. For separator
    // "/" and name "corp/user1", the index is 4, pos is 5 and the result is "user1". A name
    // without the separator is returned unchanged.
    if(StringUtils.isNotBlank(_realmSeparator))
    {
      int index = StringUtils.indexOf(name, _realmSeparator);
      if(index > -1)
      {
        int pos = index + _realmSeparator.length();
        name = StringUtils.substring(name, pos);
      }
    }

    return name;
  }

  /**
   * @return a String [ name ].
   */
  public String getLoginContextName() {
    return _loginContextName;
  }

  /**
   * @param loginContextName [ name ] to set a String.
   */
  public void setLoginContextName(String loginContextName) {
    _loginContextName = loginContextName;
  }

  /**
   * @param authorizationManager the authorization manager to set
   */
  public void setAuthorizationManager(AuthorizationManager authorizationManager) {
    _authorizationManager = authorizationManager;
  }

  /**
   * Answers the login modules' prompts with the values passed to authenticate; a new handler is
   * built for each call.
   */
  class UsernamePasswordCallbackHandler implements CallbackHandler {
    String name;
    String pwd;
    
    public UsernamePasswordCallbackHandler(String name, String pwd) {
      this.name = name;
      this.pwd = pwd;
    }
    
    public void handle(Callback[] callbacks) throws IOException,UnsupportedCallbackException {
      // Callbacks other than name and password are skipped rather than rejected, so this loop
      // never throws UnsupportedCallbackException.
      for(int i=0; i<callbacks.length; i++) {
	Callback   c = callbacks[i];
	
	if (c instanceof NameCallback) {
	  ((NameCallback)c).setName(name);
	}
	else if (c instanceof PasswordCallback) {
	  ((PasswordCallback)c).setPassword(pwd.toCharArray());
	}
      }
    }
  }

  /**
   * @return a String [ name ].
   */
  public String getRealmSeparator() {
    return _realmSeparator;
  }

  /**
   * @param realmSeparator [ name ] to set a String.
   */
  public void setRealmSeparator(String realmSeparator) {
    _realmSeparator = realmSeparator;
  }
}

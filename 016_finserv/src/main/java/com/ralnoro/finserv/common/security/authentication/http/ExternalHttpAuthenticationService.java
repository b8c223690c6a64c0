package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authentication service that takes the username from a source set up outside the
 * application: the session, the remote user, a header or a cookie.
 */
public abstract class ExternalHttpAuthenticationService implements HttpAuthenticationService {

	/* Add logging */
	protected static final Log log = LogFactory.getLog( ExternalHttpAuthenticationService.class );
	protected static final boolean DEBUG = log.isDebugEnabled();
	
	protected AuthorizationManager _authorizationManager;
	
	private boolean _continueAfterRelogin;
	
	public void setContinueAfterRelogin( boolean flag ) {
		_continueAfterRelogin = flag;
	}
	
	/***************** Extended Options ******************/
	/**
	 * A header containing the username. This is typically set by a webserver that 
	 * has it's in-bound request overridden by a webserver plugin.  
	 */
	protected String usernameHeader = null;
	/**
	 * A cookie containing the username. This is typically set by a webserver that 
	 * has it's in-bound request overridden by a webserver plugin.  
	 */
	protected String usernameCookie = null;
	/**
	 * If this is true then the AuthenticationService is configured to use the user name stored in the
	 * Remote User header.
	 * Typically this will be set when the WebServer has been used to authenticate the user.
	 * <P>If this is selected then you may not specify a value for usernameHeader or
	 * usernameCookie as they conflict. 
	 */
	protected boolean remoteUserContainsUsername = false;
	/**
	 * If this is true then the AuthenticationService is configured to use the user name stored in the
	 * session, as returned by getUsernameFromSession.
	 * <P>If this is selected then you may not specify a value for usernameHeader or
	 * usernameCookie as they conflict. 
	 */
	protected boolean sessionContainsUsername = false;

	public void setAuthorizationManager(AuthorizationManager manager){
		_authorizationManager = manager;
	}
	
	public AuthorizedPrincipal authenticate( HttpServletRequest request, HttpServletResponse response ) {
		String username = null;
		
		if( DEBUG ) {
			log.debug("Attempting user authentication.");
		}
		
		if( sessionContainsUsername ) {
			// Assumption is that the user has been logged into the application already and they know it			
			HttpSession session = request.getSession(false);
			username = getUsernameFromSession( session );
		} else if( remoteUserContainsUsername ) {
			// Assumption here is that the web server is doing all of the authentication stuff
			if( DEBUG ) {
				log.debug("WebServer Authentication: Fetching Remote User.");
			}
			username = request.getRemoteUser();
		} else if( !StringUtil.isEmpty( usernameHeader ) ) {
			if( DEBUG ) {
				log.debug("External Web Authentication Using Headers: Fetching header:"+usernameHeader);
			}
			username = request.getHeader( usernameHeader );
			if( username == null ) {
				// Try caseless
				Enumeration<String> hdrs = request.getHeaderNames();
				while( hdrs.hasMoreElements() ) {
					String nm = hdrs.nextElement();
					if( usernameHeader.equalsIgnoreCase( nm ) ) {
						username = request.getHeader(nm);
						break;
					}
				}
			}
		} else if( !StringUtil.isEmpty( usernameCookie ) ){
			if( DEBUG ) {
				log.debug("External Web Authentication Using Coolies: Fetching Cookie:"+usernameCookie);
			}
			Cookie[] cks = request.getCookies();
			for( int i = 0; cks != null && i<cks.length; i++ ) {
				Cookie ck = cks[i];
				// Assumption here is that any web plugin used to pass auth along has
				// passed the username as a single cookie that identifies who the user
				// is. This is not a default setup but we're allowing for it!!
				if( usernameCookie.equalsIgnoreCase( ck.getName() ) ) {
					username = ck.getValue();
					break;
				}
			}
		}
		
		if( DEBUG ) {
			log.debug( "Attempting Authentication for User:"+username );
		}
		
		if( !StringUtil.isEmpty( username ) ) {
			try {
			
				return authenticate( username, null) ;

			} catch( AuthenticationException ae ) {
				
				if( DEBUG ) {
					log.debug( "Unable to Authenticate:"+username+". Error:"+ae.getMessage() );
				}
				
				request.setAttribute( AuthenticationConstants.LOGIN_ERROR, ae.getLocalizedMessage( request.getLocale() ) );
				
			}
		}
		
		
		try {
			
			/* Clear the existing session so that the user will be forced to authenticate */
			HttpSession session = request.getSession(false);
			if( session != null ) {
				session.setAttribute( AuthenticationConstants.APP_USER_PRINCIPAL, null );
				session.setAttribute( AuthenticationConstants.APP_USERNAME, null );
				synchronized (session) {
				    session.invalidate();
				}
			}
			
		
			request.getRequestDispatcher( AuthenticationConstants.APP_NOLOGIN ).forward( request, response );
		} catch (ServletException se) {
			// Do the safe thing we couldn't log out.
		} catch (IOException ie) {
			// Do the safe thing we couldn't log out.
		}
		
		return null;
	}

	/**
	 * Authenticate the given user with the provided password.
	 * @param username
	 * @param password
	 * @return An AuthorizedPrincipal if authentication is successful.
	 * @throws AuthenticationException Thrown if the username or password 
	 * are invalid or authentication fails for some reason.
	 */
	public AuthorizedPrincipal authenticate(String username, String password) throws AuthenticationException {
		if( (username == null) || (username.length() == 0) ) {
			throw new AuthenticationException( new ResourceEntry("fcm.exp.defaultPasswordAuthenticationService.noUsername.txt") );
		}
		
		AuthorizedPrincipal p;
		try {
			p = _authorizationManager.createPrincipal(username);
			if( p == null ) {
				if( DEBUG ) {
					log.debug( "Unable to get Principal for User:"+username );
				}
				throw new AuthenticationException( new ResourceEntry("fcm.exp.externalHttpAuthenticationService.noProfile.fmt.txt", new String[] { username } ));
			}
		} catch (AuthorizationException e) {
			e.printStackTrace();
			throw new AuthenticationException( new ResourceEntry("fcm.exp.externalHttpAuthenticationService.errorProfile.txt") );
		}
		if( DEBUG ) {
			log.debug( "Principal Created for User:"+username );
		}
		return p;
		
	}

	public final boolean continueRequest(HttpServletRequest request, HttpServletResponse response) {
		if (!_continueAfterRelogin) {
			try {
				request.getRequestDispatcher( AuthenticationConstants.APP_HOME ).forward( request, response );
			} catch (ServletException se) {
				// Do the safe thing we couldn't forward.
			} catch (IOException ie) {
				// Do the safe thing we couldn't forward.
			}
			return false;
		} else {
			return true;
		}
	}

	protected String getUsernameFromSession(HttpSession session) {
		return null;
	}
    
}

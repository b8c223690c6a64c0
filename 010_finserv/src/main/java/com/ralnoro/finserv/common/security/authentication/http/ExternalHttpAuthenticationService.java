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
 * This object is responsible for 'SECURING' the application, and then initializing the users security profile. It will attempt to determine the user
 * by trying one of the following authentication methods. 1) extracting the remote user from the request. 2) checking a header 3) checking a cookie A
 * list of the users will need to be created and created externally. In addition, those users must have their own user id's and specific password.
 * Passwords should NEVER be placed in clear text on the users client machine as this will be available to anyone looking at the clients machine.
 * This solution is intended to be used in conjunction with a single signon solution.
 */
public abstract class ExternalHttpAuthenticationService implements HttpAuthenticationService {

	protected static final Log log = LogFactory.getLog(ExternalHttpAuthenticationService.class);
	protected static final boolean DEBUG = log.isDebugEnabled();
	
	protected AuthorizationManager _authorizationManager;
	private boolean _continueAfterRelogin;
	
	public void setContinueAfterRelogin(boolean flag) {
		_continueAfterRelogin= flag;
	}
	
    /** <code>String</code> with the headers name. */
    protected String usernameHeader=null;
    
    /** <code>String</code> with the cookie name. */
    protected String usernameCookie=null;
    
    /** <code>boolean</code> which is set to false for headers, cookies and servlet session. */
    protected boolean remoteUserContainsUsername=false;
    
    /** <code>boolean</code> which will be set to true if the http session contains the username. */
    protected boolean sessionContainsUsername=false;	

	
	public void setAuthorizationManager(AuthorizationManager manager) {
		_authorizationManager= manager;
	}
	
	/**
	 * This method is responsible for pulling the current authenticated user from some external security mechanism. This does not mean a specific user
	 * is specified or the password is provided. Rather than that, the user information has been pre-authenticated. It then validates whether or not the
	 * user exists in the external list. If so the users authorization context is provided. If none of this can be done, an appropriate error message
	 * is provided to the user.
	 * @param request a <code>HttpServletRequest</code> representing the request.
	 * @param response a <code>HttpServletResponse</code> representing the response.
	 * @return AuthorizedPrincipal will return the AuthorizedPrincipal in case authentication was successful.
	 */
	public AuthorizedPrincipal authenticate(HttpServletRequest request,HttpServletResponse response) {
		String username=null;
        if (DEBUG) {
        	log.debug("Attempting user authentication.");
        }
        if (sessionContainsUsername) {
            HttpSession session = request.getSession(false);
            
			username = getUsernameFromSession(session);
		} else if (remoteUserContainsUsername) {
				if (DEBUG) {
					log.debug("WebServer Authentication: Fetching Remote User.");
				}
				username=request.getRemoteUser();
		} else if(!StringUtil.isEmpty(usernameHeader)){
			if (DEBUG) {
				log.debug("External Web Authentication Using Headers: Fetching header:"+usernameHeader);
			}
			// The header was passed through. Pull it and validate whether or not the user exists.
			username=request.getHeader(usernameHeader);
			if(username==null) {
				// try it with case
				Enumeration<String> hdrs= request.getHeaderNames();
				while (hdrs.hasMoreElements()) {
					String nm= hdrs.nextElement();
					
					if (usernameHeader.equalsIgnoreCase(nm)) {
						username= request.getHeader(nm);
						break;
				}
				}
			}
			
		} else if(!StringUtil.isEmpty(usernameCookie)){
			if (DEBUG) {
				log.debug("External Web Authentication Using Coolies: Fetching Cookie:"+usernameCookie);
			}

			// The cookie was passed over. Pull the cookie and check the existence of the user.
			Cookie[] cks=request.getCookies();
			if (cks!=null) {
			for(int i=0;i<cks.length;i++){
				Cookie ck=cks[i];
				if(usernameCookie.equalsIgnoreCase(ck.getName())){
					username=ck.getValue();
					break;
				}
			}
			}
		}
		if (DEBUG) {
			log.debug("Attempting Authentication for User:"+username);
		}
			

        // Authenticate Against remote user.
        if(!StringUtil.isEmpty(username)){
            // Need to perform Login with UNKNOWN_WEBSERVER_USER = username and null password.
            try {
                return authenticate(username, null);
            } catch(AuthenticationException ae) {
                if (DEBUG) {
                	log.debug("Unable to Authenticate:" + username +". Error:" + ae.getMessage());
                }
                request.setAttribute(AuthenticationConstants.LOGIN_ERROR, ae.getLocalizedMessage(request.getLocale()));
            }
        }

        try {
            // Authentication Failed so send user to NoLogin page. Invalidate any Session.
            HttpSession session=request.getSession(false);
            if (session!=null){
            session.setAttribute(AuthenticationConstants.APP_USER_PRINCIPAL,null);
            session.setAttribute(AuthenticationConstants.APP_USERNAME,null);
            synchronized(session){
                session.invalidate();
            }
            }
            request.getRequestDispatcher(AuthenticationConstants.APP_NOLOGIN).forward(request,response);
        } catch(ServletException se) {
        } catch(IOException ie) {
        }
        return null;
	}
	
	/**
	 * This method does the Authenticating for a user. It has no direct reference of the http environment but does extend AuthenticationException in
	 * order to be used in Swing.
	 * @param username a <code>String</code> with the Username to be validated.
	 * @param password a <code>String</code> with the password to be used in the validation.
	 * @return AuthorizedPrincipal will return the AuthorizedPrincipal in case authentication was successful.
	 * @throws AuthenticationException will throw this exception in case the user could not be authenticated.
	 */
	public AuthorizedPrincipal authenticate(String username,String password) throws AuthenticationException {
		if(username==null || username.length()==0) {
			throw new AuthenticationException(new ResourceEntry("fcm.exp.defaultPasswordAuthenticationService.noUsername.txt"));
		}
		try {
			AuthorizedPrincipal principal = _authorizationManager.createPrincipal(username);
			if(principal!=null){
				if (DEBUG) {
					log.debug("Principal Created for User:"+username);
				}
				return principal;
			} else {
				if (DEBUG) {
					log.debug("Unable to get Principal for User:"+username);
				}
				throw new AuthenticationException(new ResourceEntry("fcm.exp.externalHttpAuthenticationService.noProfile.fmt.txt",new String[]{username}));
			}
		} catch(AuthorizationException e) {
			e.printStackTrace();
			throw new AuthenticationException(new ResourceEntry("fcm.exp.externalHttpAuthenticationService.errorProfile.txt"));
		}
	}

	/**
	 * Handles the logic to see if the request should be continued. Once the user has been authenticated, and the continue after logon has been set to
	 * true, the user will be directed to requested URI.
	 * TODO: See if possible to automatically direct.
	 * @param request a <code>HttpServletRequest</code> representing the request.
	 * @param response a <code>HttpServletResponse</code> representing the response.
	 */
	public final boolean continueRequest(HttpServletRequest request,HttpServletResponse response){
		if(!_continueAfterRelogin){
			try {
				request.getRequestDispatcher(AuthenticationConstants.APP_HOME).forward(request, response);
			} catch(ServletException se) {
			} catch(IOException ie) {
			}
			return false;
		}
		return true;
	}
		
	 /**
     * Returns the username from the session.  If not found - null is returned.
     * Implementation should be down in the application to deal with the username 
     * being in the session.
     * 
     * @param session takes a <code>HttpSession</code> object which represents the current session
     * @return <code>String</code> representing the username or null if not found.  
     */
	protected String getUsernameFromSession(HttpSession session)  {
		return null;
	}

}

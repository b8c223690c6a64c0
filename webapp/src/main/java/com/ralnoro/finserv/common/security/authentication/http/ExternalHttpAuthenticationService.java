package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This class provides external or third party authentication service. Example of this is to not
 * authenticate using our application rather let the webserver/service manage the authentication
 * and just fetch the user.
 * <p>
 * The username is looked up by the first of these that applies:<br>
 * 1. Session. If sessionContainsUsername is true, the user is fetched via getUsernameFromSession.<br>
 * 2. Web Server. If remoteUserContainsUsername is true, the user is fetched via request.getRemoteUser.<br>
 * 3. UsernameHeader. The request header holding the username.<br>
 * 4. UsernameCookie. The cookie holding the username.<br>
 * 
 * On failure to authenticate we will forward to nologin.jsp. This code does not handle the
 * displaying of this page and that would need to be handled by the webserver/service.
 *  
 **/
public abstract  class ExternalHttpAuthenticationService implements
		HttpAuthenticationService {
	
	protected static final Logger log=LogManager.getLogger(ExternalHttpAuthenticationService.class);
	protected static final boolean DEBUG = log.isDebugEnabled();

	protected AuthorizationManager _authorizationManager;
	private boolean _continueAfterRelogin;	
	
	public void setContinueAfterRelogin(boolean flag){
		_continueAfterRelogin = flag;
	}

	protected String usernameHeader=null;
	protected String usernameCookie=null;
	protected boolean  remoteUserContainsUsername=false;
	protected boolean sessionContainsUsername=false;
	


	public void setAuthorizationManager(AuthorizationManager manager) {
		_authorizationManager = manager;
	}

	@Override
	public AuthorizedPrincipal authenticate(HttpServletRequest request, HttpServletResponse response) {
		
		String username=null;
		
		if ( DEBUG ){
			log.debug("Attempting user authentication.");
		}
		if ( sessionContainsUsername ){
			HttpSession session = request.getSession(false);
			username =  getUsernameFromSession(session);
		}
		else if ( remoteUserContainsUsername ){
			if ( DEBUG ){
				log.debug("WebServer Authentication: Fetching Remote User.");
			}
			username =  request.getRemoteUser();			
		}
		else if (!StringUtil.isEmpty(usernameHeader)){
			if ( DEBUG ){
				log.debug("External Web Authentication Using Headers: Fetching header:"+usernameHeader);
			}
			username = request.getHeader(usernameHeader);
			if ( username == null ){
				Enumeration<String> hdrs = request.getHeaderNames();
				String nm;
				while ( hdrs.hasMoreElements()) {
					nm = hdrs.nextElement();
					if ( usernameHeader.equalsIgnoreCase(nm)){
						username = request.getHeader(nm);
						break;
					}
				}				
			}
		}			
		else if (!StringUtil.isEmpty(usernameCookie)){
			if ( DEBUG ){
				log.debug("External Web Authentication Using Coolies: Fetching Cookie:"+usernameCookie);
			}
			Cookie cks[] = request.getCookies();
			Cookie ck=null;
			if ( cks != null ){
				for ( int i=0; i<cks.length;i++){
					ck = cks[i];
					if ( usernameCookie.equalsIgnoreCase(ck.getName())){
						username=ck.getValue();
						break;
					}
				}
			}
		}
		
		if ( DEBUG ){
			log.debug("Attempting Authentication for User:"+username);
		}
		
		if ( !StringUtil.isEmpty(username)){
			//authenticate to get user profile etc.
			try {
				return authenticate(username, null);
			} catch (AuthenticationException ae) {
				if ( DEBUG ){
					log.debug("Unable to Authenticate:"+username+". Error:"+ae.getMessage());
				}
				request.setAttribute("loginError", ae.getLocalizedMessage(request.getLocale()));
				
			}
		}
		
		//we no longer have user data so invalidate session and show login
		try { 
			HttpSession session=request.getSession(false);
			if ( session != null ) {
				session.setAttribute("PRINCIPAL", null);
				session.setAttribute("username", null);

				synchronized (session) { 
					session.invalidate();
				}
			}
			request.getRequestDispatcher("nologin.jsp")
				.forward(request,response);
		} catch ( ServletException e ){
		} catch ( IOException e ){			
		}
		return null;
	}


	@Override
	public AuthorizedPrincipal authenticate(String username, String password) throws AuthenticationException {
		
		if ( username == null || username.length() == 0 ){
			//Error during authentication
			throw new AuthenticationException(new ResourceEntry("fcm.exp.defaultPasswordAuthenticationService.noUsername.txt"));
		}
		
		try {			
			AuthorizedPrincipal p = _authorizationManager.createPrincipal(username);
			if ( p == null ){
				if ( DEBUG ){
					log.debug("Unable to get Principal for User:"+username);
				}
				throw new AuthenticationException ( new ResourceEntry("fcm.exp.externalHttpAuthenticationService.noProfile.fmt.txt", new String[] {username}) );					 
			}
			
			if ( DEBUG ){
				log.debug("Principal Created for User:"+username);
			}
			return p;
			
		} catch (AuthorizationException e) {
			
			e.printStackTrace();
			throw new AuthenticationException ( new ResourceEntry("fcm.exp.externalHttpAuthenticationService.errorProfile.txt") );					 
		}		
	}

	
	/**
	 * Unless the request is to continue after relogin, forwards to the application root
	 * and returns false.
	 */
	@Override
	public final  boolean continueRequest(HttpServletRequest request, HttpServletResponse response)
	{
		if ( ! _continueAfterRelogin ){
			try {

				request.getRequestDispatcher("/").forward(request,response);
			} catch ( ServletException e ){ 
			} catch ( IOException e ){
			}
			return false;
		}
		else {
			return true;
		}
	}
	
	protected String getUsernameFromSession(HttpSession session) {
		// subclass should over ride this method
		return null;
	}




}

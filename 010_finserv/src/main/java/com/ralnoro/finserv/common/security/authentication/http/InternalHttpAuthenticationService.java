package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This object is responsible for 'SECURING' the application, and then initializing the users security profile. The user name and password is stored
 * internally.
 */
public abstract class InternalHttpAuthenticationService implements HttpAuthenticationService {

	protected static final Log log = LogFactory.getLog(InternalHttpAuthenticationService.class);
	protected AuthorizationManager _authorizationManager;
	private boolean _continueAfterRelogin;
	
	public void setContinueAfterRelogin(boolean flag) {
		_continueAfterRelogin= flag;
	}
	
	public void setAuthorizationManager(AuthorizationManager manager) {
		_authorizationManager= manager;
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
		if(StringUtil.isEmpty(username)) {
			throw new AuthenticationException(new ResourceEntry("fcm.exp.defaultPasswordAuthenticationService.noUsername.txt"));
		}
		try {
			if (log.isDebugEnabled()){
				log.debug("Attempting Getting Principal for User:"+username);
			}
			AuthorizedPrincipal principal= _authorizationManager.createPrincipal(username);
			if(principal!=null){
				if (log.isDebugEnabled()){
					log.debug("Principal Created for User:"+username);
				}
				return principal;
			} else {
				if (log.isDebugEnabled()){
					log.debug("Unable to fetch principal for User:"+username);
				}
				throw new AuthenticationException(new ResourceEntry("fcm.exp.externalHttpAuthenticationService.noProfile.fmt.txt",new String[]{username}));
			}
		} catch(AuthorizationException e) {
			e.printStackTrace();
			throw new AuthenticationException(new ResourceEntry("fcm.exp.externalHttpAuthenticationService.errorProfile.txt"));
		}
	}

	/**
	 * This method does the Authenticating for a user. It first checks whether or not it is an authentication Request. If so it pulls the
	 * authentication information and attempts to authenticate. The credentials are checked by a sub class of this. If there is an error, or the
	 * Request is not an Authentication Request, it sends the user to the login screen.
	 * @param request a <code>HttpServletRequest</code> representing the request.
	 * @param response a <code>HttpServletResponse</code> representing the response.
	 * @return a <code>AuthorizedPrincipal</code> The principal of the user.
	 */
	public AuthorizedPrincipal authenticate(HttpServletRequest request, HttpServletResponse response) {
		if(isAuthenticationRequest(request)){

			if (log.isDebugEnabled()){
				log.debug("Authentication Request.");
			}
			String username=request.getParameter(AuthenticationConstants.APP_USERNAME);
			String password=request.getParameter(AuthenticationConstants.APP_PASSWORD);
			try{
				if (log.isDebugEnabled()){
					log.debug("Attempting Authentication for User:"+username);
				}
				return authenticate(username,password);
			} catch(AuthenticationException ae) {
				if (log.isDebugEnabled()){
					log.debug("Failed Authentication for User:"+username+".  Error:"+ae.getMessage());
				}
				request.setAttribute(AuthenticationConstants.LOGIN_ERROR,ae.getLocalizedMessage(request.getLocale()));
			}
		}
		try {
			if (log.isDebugEnabled()){
				log.debug("User not authenticated so forward to login.");
			}
			prepareLogin(request);
			request.getRequestDispatcher(AuthenticationConstants.APP_LOGIN_PAGE).forward(request,response);
		} catch(ServletException se) {
		} catch(IOException ie) {
		}
		return null;
	}

	/*
	 * Simply determines whether or not the Request is an Authentication submit from the login page. 
	 */
	private boolean isAuthenticationRequest(HttpServletRequest request){
		String fullURI= request.getRequestURI();
		String appURI=request.getContextPath();
		return fullURI.substring(appURI.length()).indexOf(AuthenticationConstants.APP_AUTHENTICATION)>-1; 
	}
	/*
	 * Does some analysis in order to determine what to pull from the current request. It checks for a parameter called URI. If one does not exist,
	 * the requestURI is used. The URI determines the page to be continued to once the user successfully authenticates.
	 * The parameterNames are stored and re-submitted to the jsp/page.
	 */
	private void prepareLogin(HttpServletRequest request) {
		if (_continueAfterRelogin) {
			String previousURI= request.getParameter("URI");
			if (StringUtil.isEmpty(previousURI)){
				String fullURI= request.getRequestURI();
				String appURI=request.getContextPath();
				previousURI= fullURI.substring(appURI.length());
			}
			prepareLogin(request,previousURI);
		}
	}

	/*
	 * Stores the parameter names and values for resubmit when continuing the request.
	 */
	private void prepareLogin(HttpServletRequest request, String URI) {
		if (_continueAfterRelogin) {
				request.setAttribute("APPURI",request.getContextPath());
				request.setAttribute("URI", URI);
				Enumeration requestParms= request.getParameterNames();
				ArrayList parms= new ArrayList();
				while (requestParms.hasMoreElements()) {
					String parmName=(String)requestParms.nextElement();
					String parmValue=request.getParameter(parmName);
					ParameterContent pc= new ParameterContent();
					pc.setName(parmName);
					pc.setValue(parmValue);
					parms.add(pc);
				}
				request.setAttribute("parms",parms);
			}
		}
	
	/**
	 * When continuing after a re-login, forwards to the URI given in the request, if any.
	 * @param request a <code>HttpServletRequest</code> representing the request.
	 * @param response a <code>HttpServletResponse</code> representing the response.
	 * @return <code>true</code> if the request should continue, <code>false</code> if it was forwarded.
	 */
	public boolean continueRequest(HttpServletRequest request,HttpServletResponse response) {
		if (_continueAfterRelogin) {
			
			String previousURI= request.getParameter("URI");
			
			if (StringUtil.isEmpty(previousURI) || isInternalURI(previousURI)) {
				return true;
			}
			try {
				request.getRequestDispatcher(previousURI).forward(request,response);
			} catch(ServletException se) {
			} catch(IOException ie) {
			}
			return false;
		} else {
			return true;
		}
	}

	/*
	 * Determines whether the given URI refers to a resource that is not directly reachable by a client.
	 */
	private static boolean isInternalURI(String uri) {
		String path;
		try {
			path= URLDecoder.decode(uri, "UTF-8");
		} catch(Exception e) {
			return true;
		}
		path= path.replace('\\','/').toUpperCase(Locale.ENGLISH);
		return path.indexOf("..")>-1 || path.indexOf("WEB-INF")>-1 || path.indexOf("META-INF")>-1;
	}

}

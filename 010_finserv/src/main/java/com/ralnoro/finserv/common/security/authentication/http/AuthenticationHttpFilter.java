package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This Filter is responsible for checking whether or not a user has been authenticated. It does this by checking for the existence of the
 * AuthorizedPrincipal in the HttpSession. If it does not ethir exist or there is an Authentication request, it will forward to a login page. If
 * there is a valid AuthorizedPrincipal, and the continueRequest flag is set, it will continue the request.
 */
public class AuthenticationHttpFilter implements Filter {
    
	private static final Logger audit = LogManager.getLogger("Audit.User");

	private static final String APPLICATION_LOGOUT_FORWARD = "applicationLogoutForward"; 
	
    private static final Log log = LogFactory.getLog(AuthenticationHttpFilter.class);
    
    HttpAuthenticationService _httpAuthenticationService;
    private AuthorizationManager _authorizationManager;
    private String _applicationLogoutForward = AuthenticationConstants.APP_LOGOUT_PAGE;
    
    /**
     * Reference the Authentication Service from the AppRegistry.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        AppRegistry appRegistry=AppRegistryFactory.getAppRegistry();
        AuthenticationService authenticationService=(AuthenticationService)appRegistry.getBean(AuthenticationService.BEAN_NAME);
        try {
            _httpAuthenticationService=(HttpAuthenticationService)authenticationService;
        } catch(ClassCastException e) {
            throw new ServletException("The Authentication Service configured does not extend HttpAuthenticationException and thus cannot be used in Http environment.");
        }
        _authorizationManager=(AuthorizationManager)appRegistry.getBean("authorizationManager");
        
        // If the AppRegistry contains the app logout forward, use it. Otherwise
        // set this value as the jsp loggedOut.jsp
        if (appRegistry.containsBean(APPLICATION_LOGOUT_FORWARD)) {
            _applicationLogoutForward = (String) appRegistry.getBean(APPLICATION_LOGOUT_FORWARD);
        }
    }

    /**
     * Will determine whether or not the user has been authenticated. If the user has not been authenticated, or this is an authentication request, it
     * will call the AuthenticationService attached to this filter. If the AuthenticationService returns a valid principal, the user will be
     * forwarded to the page that was originally being requested.
     * @param req a <code>ServletRequest</code> representing the request.
     * @param res a <code>ServletResponse</code> representing the response.
     * @param chain the current FilterChain.
     * @exception IOException in case there was an I/O error.
     * @exception ServletException in case there was a servlet error.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,ServletException {
        HttpServletRequest request=(HttpServletRequest)req;
        HttpServletResponse response=(HttpServletResponse)res;
        
        if (isLogoutRequest(request)){
            logOut(request,response);
        }
        else if (isAuthenticated(request)){
            if (log.isDebugEnabled()) {
                log.debug("User already authenticated.");
            }
            chain.doFilter(request,response);
        }
        else {
            if (log.isDebugEnabled()) {
            	log.debug("Attempting user authentication.");
            }
            AuthorizedPrincipal principal=_httpAuthenticationService.authenticate(request,response);
            if(principal!=null){

                if (log.isDebugEnabled()) {
                    log.debug("Authentication Successful. User:"+principal.getUsername());
                }
                /**
                 * When the AuthorizationManager is pulled from the registry it will already be initialized with Username and Display Name from the
                 * environment this could be different than the one authenticated. Therefore, the AuthorizationManager must have its Principal set to
                 * that of the one validated.
                 */
                _authorizationManager.setPrincipal(principal);
                login(principal,request,response);
                if (_httpAuthenticationService.continueRequest(request,response)) {
                    chain.doFilter(request,response);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Removing User Principal");
        }
        _authorizationManager.setPrincipal(null);
    }

    private void login(AuthorizedPrincipal principal, HttpServletRequest request, HttpServletResponse response) {
    	HttpServletRequest sessionRequest = request;
		HttpServletResponse sessionResponse = response;
		HttpSession oldSession=request.getSession(false);
		Map<String, Object> oldAttributes=new HashMap<String, Object>();
		if(oldSession!=null){
			Enumeration<?> names=oldSession.getAttributeNames();
			while(names.hasMoreElements()){
				String name=(String)names.nextElement();
				oldAttributes.put(name, oldSession.getAttribute(name));
			}
			oldSession.invalidate();
		}
		HttpSession session=request.getSession(true);
		for(Map.Entry<String, Object> entry : oldAttributes.entrySet()){
			session.setAttribute(entry.getKey(), entry.getValue());
		}
        session.setAttribute(AuthenticationConstants.APP_USER_PRINCIPAL,principal);
        session.setAttribute(AuthenticationConstants.APP_USERNAME,principal.getUsername());
        
        try {
        	audit.info("Login " + _authorizationManager.getUsername());
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        
        try {
        	_authorizationManager.updateLastLoginTime(principal.getUsername());
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        
        CSRFProtectionAspect.aspectOf().addCSRFTokenToSession(sessionRequest, sessionResponse);
    }
    
    /**
     * Logout will forward the Logout request to the forward in the config file, then invalidate the users's HttpSession.
     * @param request
     *            a <code>HttpServletRequest</code> object with the request.
     * @param response
     *            a <code>HttpServletResponse</code> object with the response.
     * @throws ServletException if there was a problem with the dispacthers forward.
     * @throws IOException in case there was an i/o error.
     */
    private void logOut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	CSRFProtectionAspect.aspectOf().removeCSRFTokenFromSession(request, response);
    	
        if (log.isDebugEnabled()){
            log.debug("Logout Requested. Forwarding to " + _applicationLogoutForward);
        }
        request.getRequestDispatcher(_applicationLogoutForward).forward(request, response);
        HttpSession session=request.getSession(false);
        if(session==null){
            return;
        }
        
        try {
        	audit.info("Logout " + session.getAttribute(AuthenticationConstants.APP_USERNAME));
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        
        session.removeAttribute(AuthenticationConstants.APP_USER_PRINCIPAL);
        session.removeAttribute(AuthenticationConstants.APP_USERNAME);
        synchronized(session){
            session.invalidate();
        }
    }
    /**
     * isLogoutRequest determines whether the request path within the application is a logout request.
     * @param request a <code>HttpServletRequest</code> object with the request.
     * @return <code>true</code> if this is a log out request <code>false</code> otherwise.
     */
    private boolean isLogoutRequest(HttpServletRequest request){
        String fullURI=request.getRequestURI();
        String appURI=request.getContextPath();
        return fullURI.substring(appURI.length()).indexOf(AuthenticationConstants.APP_LOGOUT)>-1; 
    }

    /**
     * isAuthenticated will determine whether or not the principal is in the httpsession and if so has been Authenticated.
     * Once authenticated, the AuthorizatioManager will have its setPrincipal method called with the user's principal.
     * @param request a <code>HttpServletRequest</code> object with the request.
     * @return <code>true</code> if the user has been authenticated. Otherwise <code>false</code> will be returned.
     */
    private boolean isAuthenticated(HttpServletRequest request){
        HttpSession session=request.getSession(false);
        if(session==null){
            return false;
        }
        AuthorizedPrincipal principal=(AuthorizedPrincipal)session.getAttribute(AuthenticationConstants.APP_USER_PRINCIPAL);
        if(principal!=null){
            _authorizationManager.setPrincipal(principal);
            return true;
        }
        return false;
    }
    
    public void destroy(){
    }
}

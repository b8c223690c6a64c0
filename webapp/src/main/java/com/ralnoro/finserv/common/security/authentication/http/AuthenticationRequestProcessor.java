package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.tiles.TilesRequestProcessor;

/**
 * This request processor is responsible for checking whether or not a user has been authenticated. It does this by checking for the existence of the
 * AuthorizedPrincipal in the HttpSession. If it does not ethir exist or there is an Authentication request, it will forward to a login page. If
 * there is a valid AuthorizedPrincipal, and the continueRequest flag is set, it will continue the request.
 * 
 */
public class AuthenticationRequestProcessor extends TilesRequestProcessor {

	private HttpAuthenticationService _httpAuthenticationService;
	private AuthorizationManager _authorizationManager;
	
	/* (non-Javadoc)
	 * @see org.apache.struts.action.RequestProcessor#init(org.apache.struts.action.ActionServlet, org.apache.struts.config.ModuleConfig)
	 */
	@Override
	public void init(ActionServlet servlet, ModuleConfig moduleConfig) throws ServletException {
		super.init(servlet, moduleConfig);
		 AppRegistry appRegistry=AppRegistryFactory.getAppRegistry();
	        AuthenticationService authenticationService=(AuthenticationService)appRegistry.getBean(AuthenticationService.BEAN_NAME);
	        try {
	            _httpAuthenticationService=(HttpAuthenticationService)authenticationService;
	        } catch(ClassCastException e) {
	            throw new ServletException("The Authentication Service configured does not extend HttpAuthenticationException and thus cannot be used in Http environment.");
	        }
	        _authorizationManager=(AuthorizationManager)appRegistry.getBean("authorizationManager");
	}

	/* (non-Javadoc)
	 * @see org.apache.struts.action.RequestProcessor#processPreprocess(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public boolean processPreprocess(HttpServletRequest request, HttpServletResponse response) {
		
		String path = null;
		try {
			 path= processPath(request, response);
		} catch (IOException ioe) {
			if (log.isInfoEnabled()) {
				log.info("Error determining Path " + ioe);
			}
		}

        if ("/Logoff".equals(path)) {
            logOut(request);
            return true;
        }

		if (isAuthenticated(request)) {
			// already Authenticated
			return true;
		}
			
		 AuthorizedPrincipal principal=_httpAuthenticationService.authenticate(request,response);
         if(principal!=null){
        	 _authorizationManager.setPrincipal(principal);
        	 login(principal,request,response);
        	 return _httpAuthenticationService.continueRequest(request,response);
         } else {
        	 return false;
         }

        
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

	/**
	 * Clears the user's attributes from the session and invalidates it.
	 * @param request a <code>HttpServletRequest</code> object with the request.
	 */
	private void logOut(HttpServletRequest request) {
		HttpSession session=request.getSession(false);
		if(session==null){
			return;
		}

		session.setAttribute(AuthenticationConstants.APP_USER_PRINCIPAL,null);
		session.setAttribute(AuthenticationConstants.APP_USERNAME,null);
		synchronized(session){
			session.invalidate();
		}
	}
	
    private void login(AuthorizedPrincipal principal, HttpServletRequest request, HttpServletResponse response) {
		HttpSession oldSession=request.getSession(false);
		Map<String,Object> attributes=new HashMap<String,Object>();
		if(oldSession!=null){
			Enumeration<?> names=oldSession.getAttributeNames();
			while(names.hasMoreElements()){
				String name=(String)names.nextElement();
				attributes.put(name,oldSession.getAttribute(name));
			}
			oldSession.invalidate();
		}
		HttpSession session=request.getSession();
		for(Map.Entry<String,Object> entry : attributes.entrySet()){
			session.setAttribute(entry.getKey(),entry.getValue());
		}
        session.setAttribute(AuthenticationConstants.APP_USER_PRINCIPAL,principal);
        session.setAttribute(AuthenticationConstants.APP_USERNAME,principal.getUsername());
    }
}

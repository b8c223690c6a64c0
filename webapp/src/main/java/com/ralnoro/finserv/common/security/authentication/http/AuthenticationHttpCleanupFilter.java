package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet Filter that logs a user out. The user's HTTP session is cleaned up and invalidated,
 * and the principal bound to the current thread is removed.
 * <p>
 * If local authentication is configured, the filter chain is not continued after logout.
 */
public class AuthenticationHttpCleanupFilter  implements Filter{
	
	private static final Logger audit = LogManager.getLogger(AuthenticationHttpCleanupFilter.class);
	private static final Logger log=LogManager.getLogger(AuthenticationHttpCleanupFilter.class);

	private static final String APPLICATION_LOGOUT_FORWARD = "applicationLogoutForward";

	
	private String _applicationLogoutForward = "loggedOut.jsp";
	private AuthorizationManager _authorizationManager;

	private static final String INIT_PARM_LOCAL_AUTH = "localAuthentication";
	private boolean _localAuthentication = false;;

	public void init(FilterConfig fc) throws ServletException {

		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		_authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
		
		if ( appRegistry.containsBean(APPLICATION_LOGOUT_FORWARD)){
			_applicationLogoutForward = (String)appRegistry.getBean(APPLICATION_LOGOUT_FORWARD);
		}

		String param = fc.getInitParameter(INIT_PARM_LOCAL_AUTH);
		if ( param != null && Boolean.valueOf(param)){
			_localAuthentication = true;
		}
		

	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		
		HttpServletRequest request=(HttpServletRequest)req;
		HttpServletResponse response=(HttpServletResponse)res;
		
		logOut(request, response);

		//Unbind principal
		if ( log.isDebugEnabled()){
			log.debug("Removing User Principal");
		}

		_authorizationManager.setPrincipal(null);
		if ( _localAuthentication ){

			log.info("Local logoff. ");
			return;
		}
		else if (!response.isCommitted()) {
			chain.doFilter(req, res);
		}
	}

	public void destroy() {
	}

	private boolean hasLogoutForward(HttpServletRequest request) {
		String fullURI = request.getRequestURI();
		
		if (_applicationLogoutForward == null ){
			return false;
		}
		
		return ! fullURI.endsWith(_applicationLogoutForward);
		
	}
	

	/**
	 * Handle logging a user out. The user's session attributes are removed and the
	 * session is invalidated.
	 * <p>
	 * Unless the request already targets the logout forward page ("applicationLogoutForward"
	 * in the app registry, "loggedOut.jsp" by default), the request is forwarded to it first.
	 * 
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void logOut(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		
		log.debug("Logout Requested. Cleanup user's HTTP sesssion.");
		//logout user
		
		HttpSession session = request.getSession(false);
		if ( session == null ) return;
		
		if (hasLogoutForward(request)){
			request.getRequestDispatcher(_applicationLogoutForward).forward(request,response);
		}
		
		try {
			audit.info("Logout " + session.getAttribute("username"));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		session.removeAttribute("PRINCIPAL");
		session.removeAttribute("username");
		synchronized (session) { 
			session.invalidate();
		}
	}
}

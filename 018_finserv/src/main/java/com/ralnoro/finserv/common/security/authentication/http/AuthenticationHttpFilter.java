/*
 * Gatekeeps each HTTP request by session state. A request whose path after the context contains
 * "/logOut" is forwarded to the logout page and its session ended. A request whose session holds a
 * PRINCIPAL passes straight on. Any other request goes to the HTTP authentication service: a
 * non-null principal is put into the authorization manager and a renewed session, a CSRF token is
 * added, and the chain runs only if the service agrees. init must run before doFilter, since it
 * fills both service fields from the app registry.
 */
package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;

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

public class AuthenticationHttpFilter implements Filter {
	HttpAuthenticationService _httpAuthenticationService;

	private AuthorizationManager _authorizationManager;

	private static final Log log = LogFactory.getLog(AuthenticationHttpFilter.class);

    /**
     * Default forward target, replaced in init only when the registry holds a bean named by
     * APPLICATION_LOGOUT_FORWARD; that bean must be a String or the cast fails.
     */
    private String _applicationLogoutForward = "loggedOut.jsp";
	private static final String APPLICATION_LOGOUT_FORWARD  = "applicationLogoutForward";

	public AuthenticationHttpFilter(){

	}

	public void init(FilterConfig filterConfig) throws ServletException {
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();

		AuthenticationService authenticationService = (AuthenticationService)appRegistry.getBean("authenticationService");
		try{
			// A registered service of another type throws ClassCastException here, which becomes a
			// ServletException, so the filter fails at startup rather than on the first request.
			_httpAuthenticationService = (HttpAuthenticationService)authenticationService;
		} catch (ClassCastException classCastException){
			throw new ServletException("The Authentication Service configured does not extend HttpAuthenticationException and thus cannot be used in Http environment.");
		}
		_authorizationManager = (AuthorizationManager)appRegistry.getBean("authorizationManager");

		if (appRegistry.containsBean(APPLICATION_LOGOUT_FORWARD)) {
			_applicationLogoutForward = (String)appRegistry.getBean(APPLICATION_LOGOUT_FORWARD);
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse)res;

		// Logout is checked before authentication, so a logout path is honored even with no
		// session and never triggers a login attempt.
		if (isLogoutRequest(request)){
			logOut(request, response);
		} else {
			if (isAuthenticated(request)){
				if (log.isDebugEnabled()){
					log.debug("User already authenticated.");
				}
				chain.doFilter(request, response);
			} else {
				if (log.isDebugEnabled()){
					log.debug("Attempting user authentication.");
				}
				AuthorizedPrincipal principal = _httpAuthenticationService.authenticate(request, response);

				//If null is returned no authentication occurred and the request is not passed on

				if(principal != null){
					if (log.isDebugEnabled()){
						log.debug("Authentication Successful. User:" +principal.getUsername());
					}
					_authorizationManager.setPrincipal(principal);
					login(principal, request, response);

					// When the service returns false the chain isn't called, so later filters and
					// the target never see this request.
					if(_httpAuthenticationService.continueRequest(request, response)){
						chain.doFilter(request, response);
					}
				}
			}
		}
		if (log.isDebugEnabled()){
			log.debug("Removing User Principal");
		}
		// Reached after each branch that returns normally, so a principal set during this request,
		// including by isAuthenticated, isn't left in the manager; an exception thrown above skips
		// it.
		_authorizationManager.setPrincipal(null);
	}

	public void destroy() {}

	private void login(AuthorizedPrincipal authorizedPrincipal, HttpServletRequest request, HttpServletResponse response){
		HttpSession session = renewSession(request);
		session.setAttribute("PRINCIPAL", authorizedPrincipal);
		session.setAttribute("username", authorizedPrincipal.getUsername());

		// Runs after renewSession so the token is written to the new session, not the invalidated
		// one.
		CSRFProtectionAspect.aspectOf().addCSRFTokenToSession(request, response);
	}

	private HttpSession renewSession(HttpServletRequest request){
		HttpSession existing = request.getSession(false);
		if (existing == null) {
			return request.getSession();
		}
		Map<String, Object> attributes = new HashMap<String, Object>();
		Enumeration<?> names = existing.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			attributes.put(name, existing.getAttribute(name));
		}
		// Attributes are copied out first because reading an invalidated session throws
		// IllegalStateException; a session holding "lang" becomes a new session, with a new ID,
		// still holding "lang".
		existing.invalidate();
		HttpSession session = request.getSession();
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			session.setAttribute(entry.getKey(), entry.getValue());
		}
		return session;
	}

	private void logOut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CSRFProtectionAspect.aspectOf().removeCSRFTokenFromSession(request, response);

		if (log.isDebugEnabled()){
			log.debug("Logout Requested. Forwarding to " + _applicationLogoutForward );
		}

		// The forward runs before the cleanup below, so the logout page still sees the old
		// session.
		request.getRequestDispatcher(_applicationLogoutForward).forward(request, response);

		// Only an existing session is cleared; none is created here
		HttpSession session = request.getSession(false);
		if (session == null) {
			return;
		}

		session.removeAttribute("PRINCIPAL");
		session.removeAttribute("username");

		synchronized(session) {
			session.invalidate();
		}
	}

	private boolean isLogoutRequest(HttpServletRequest request){
		String fullURI = request.getRequestURI();
		String appURI = request.getContextPath();
		// Only the part after the context path is searched, at any position: with context "/app",
		// both "/app/x/logOut" and "/app/logOutNow" match, while "/app/logout" does not, since
		// indexOf is case-sensitive.
		return  (fullURI.substring(appURI.length()).indexOf("/logOut")) > -1;

	}

	private boolean isAuthenticated(HttpServletRequest request){
		HttpSession session = request.getSession(false);
		if(session ==null){
			return false;
		}
		AuthorizedPrincipal principal = (AuthorizedPrincipal) session.getAttribute("PRINCIPAL");
		if(principal != null){
			// Besides answering, this loads the stored principal into the manager so the chained
			// request sees it.
			_authorizationManager.setPrincipal(principal);
		}
		return principal != null;

	}
}

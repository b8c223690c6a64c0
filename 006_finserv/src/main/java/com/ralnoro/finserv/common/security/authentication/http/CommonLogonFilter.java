/*
 * Binds a user context to each HTTP request for the time it spends in the rest of the filter
 * chain. doFilter reads the existing session, asks the injected UserSessionFactory for the local
 * user and stores it in UserContextHolder, then runs the chain. It clears the holder afterwards,
 * and setUserSessionFactory must be called before the first request.
 */
package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.security.authorization.UserContextHolder;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;

import java.io.IOException;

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

public class CommonLogonFilter implements Filter {

	/**
	 * Injected through the setter rather than by init. While it is null, the lookup below throws
	 * and is only logged.
	 */
	UserSessionFactory userSessionFactory = null;

	public void setUserSessionFactory(UserSessionFactory accessor) {
		this.userSessionFactory = accessor;
	}

	private static final Log log = LogFactory
			.getLog(CommonLogonFilter.class);

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		
		try{
			// Passing false means no session is created here, so the filter relies on an earlier
			// filter having made one.
			HttpSession session = request.getSession(false);

			if (session == null) {
				// This exception is caught by the enclosing catch, so a missing session is logged
				// as a warning rather than failing the request.
				throw new ServletException(
						"Session does not exist.  Make sure filter follows PlatformServicesFilter");
			}

		    UserContextInterface userContext = this.userSessionFactory.getLocalUser();
			
		    if (log.isDebugEnabled()) {
				log.debug(" Setting UserContextInterface.");
		    }
		    UserContextHolder.setUserContext(userContext);
		}
		catch(Exception e){
			// Not fatal: the request continues without a user context.
			log.warn("Unexpected exception getting user context/credentials from session");
		}
		
		
		// The chain runs whether or not a context was set.
		try {
			chain.doFilter(request, response);
		} finally {
			if (log.isDebugEnabled()) {
				log.info("Removing UserContextInterface.");
			}
		    // This sits in finally so it runs whether the chain returns or throws, and even when
		    // setUserContext was never reached.
		    UserContextHolder.clear();
		}

	}

	public void init(FilterConfig config) throws ServletException {
		if (log.isDebugEnabled()) {
			log.debug("Initializing CommonLogon Filter");
		}
	}
}

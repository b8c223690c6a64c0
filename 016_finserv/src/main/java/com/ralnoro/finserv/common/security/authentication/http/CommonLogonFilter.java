/*
 * Servlet filter that copies the user context object stored in the HTTP session into
 * UserContextHolder while the chain runs and clears the holder afterwards. It needs a session to
 * exist already, so it must run after whatever filter creates one.
 */
package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.security.authorization.UserContextHolder;
import com.ralnoro.services.user.UserContextInterface;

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

	private static final Log log = LogFactory.getLog(CommonLogonFilter.class);

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		
		/* Get the user context from the session and store it in the UserContextHolder */
		try {
			
			HttpSession session = request.getSession(false);
			
			if( session == null ) {
				// This exception is caught just below and only logged, so a request with no
				// session still goes down the chain, with no context set.
				throw new ServletException("Session does not exist.  Make sure filter follows PlatformServicesFilter");
			}
			
			/* Get the context from the session */
			UserContextInterface userContext = (UserContextInterface)session.getAttribute("sas.framework.UserContext");
			if( log.isDebugEnabled() ) {
				log.debug(" Setting UserContextInterface.");
			}
			UserContextHolder.setUserContext( userContext);
			
		} catch( Exception e ) {
			log.error("Unexpected exception getting user context/credentials from session", e );
		}
		
		// The holder is cleared in the finally block whether the chain returns or throws.
		try {
			chain.doFilter( request, response );
		} finally {
			if( log.isDebugEnabled() ) {
				log.info("Removing UserContextInterface.");
			}
			
			/* Clear it */
			UserContextHolder.clear();
		}

	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		if( log.isDebugEnabled() ) {
			log.debug("Initializing CommonLogon Filter");
		}

	}

}

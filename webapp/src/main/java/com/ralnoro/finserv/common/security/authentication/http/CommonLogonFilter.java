/*
 * Binds the local platform user to UserContextHolder for the length of each request and clears it
 * once the chain returns or throws. The user comes from the injected UserSessionFactory, so
 * setUserSessionFactory must be called before the filter serves requests.
 */
package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.security.authorization.UserContextHolder;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;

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

public class CommonLogonFilter implements Filter {
	
	UserSessionFactory userSessionFactory = null;

	public void setUserSessionFactory(final UserSessionFactory userSessionFactory)
	{
		this.userSessionFactory = userSessionFactory ;
	}

	private static final Logger log=LogManager.getLogger(CommonLogonFilter.class);

	public void destroy() {

	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request=(HttpServletRequest)req;
		HttpServletResponse response=(HttpServletResponse)res;
		
		try
		{
			HttpSession session = request.getSession(false);
			// a REST request signed in with Basic authentication (DualAuthenticationFilter) has no session;
			// its platform user is the local user all the same
			if (session == null && request.getHeader("Authorization") == null){
				// Reached only when there is neither a session nor an Authorization header; the
				// catch below absorbs this exception, so the request still proceeds, only without
				// a user context.
				throw new ServletException("Session does not exist.  " + 
				"Make sure filter follows PlatformServicesFilter");
				
			}

			UserContextInterface userContext = userSessionFactory.getLocalUser();
			if (log.isDebugEnabled()){
				log.debug( " Setting UserContextInterface." );
			}
			UserContextHolder.setUserContext(userContext);
		}
		catch(Exception e)
		{
			// Any failure in the block above, including the missing-session case, is only logged
			// as a warning; the chain still runs and this filter sets no user context.
			log.warn("Unexpected exception getting user context/credentials from session");
		}

		//pass along the request/response to the next filter in the chain
		try
		{
		chain.doFilter(request, response);
		}
		finally
		{
		//the following code executed after the request is passed along
	    if ( log.isDebugEnabled() ){
            log.info("Removing UserContextInterface." );
		}
	    
        // In finally, so the context set above is cleared even when a later filter or servlet
        // throws.
        UserContextHolder.clear();
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	
	    if ( log.isDebugEnabled() ){
	        log.debug("Initializing CommonLogon Filter");
	    }
	}

}

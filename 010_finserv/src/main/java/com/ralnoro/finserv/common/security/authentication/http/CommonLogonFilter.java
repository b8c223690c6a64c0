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

/**
 * Retrieves the common_logon <code>UserContextInterface</code>
 * from the authenticated <code>HttpSession</code> and stores
 * it in the current thread.
 */
public class CommonLogonFilter implements Filter {
    
    /**
     * Factory used to look up the local user's context; set through its setter.
     */
    UserSessionFactory userSessionFactory = null;
    public void setUserSessionFactory(UserSessionFactory userSessionFactory) {
    	this.userSessionFactory = userSessionFactory;
    }
    
    private static final Log log=LogFactory.getLog(CommonLogonFilter.class);
    
    /**
     * Required by Java to support the Filter interface.
     */
    public void destroy() {
    }

    /**
     * Stores the user context on the current thread for the duration of the request.
     * @param req a <code>ServletRequest</code> object
     * @param res a <code>ServletResponse</code> object
     * @param chain the current <code>FilterChain</code>
     * @exception IOException in case of I/O error
     * @exception ServletException in case of servlet error
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest request=(HttpServletRequest)req;
        HttpServletResponse response=(HttpServletResponse)res;

        try {
	      	HttpSession session=request.getSession(false);
	    	if (session == null) {
	    		throw new ServletException("Session does not exist.  Make sure filter follows PlatformServicesFilter");
	    	}
	    	
	        UserContextInterface userContext = userSessionFactory.getLocalUser();
	        if (log.isDebugEnabled()) {
	            log.debug(" Setting UserContextInterface.");
	        }
	        UserContextHolder.setUserContext(userContext);
        }
        catch (Exception e) {
            log.error("Unexpected exception getting user context/credentials from session", e);
        }
        try {
            chain.doFilter(request,response);
        } finally {
            if (log.isDebugEnabled()) {
                log.info("Removing UserContextInterface.");
            }
            UserContextHolder.clear();
        }
    }

    /**
     * perform initialization upon Filter startup
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        if (log.isDebugEnabled()) {
            log.debug("Initializing CommonLogon Filter");
        }   
    }
}

package com.ralnoro.finserv.creditfraud.webapp.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * DualAuthenticationInterceptor class<br>
 * <br>
 * It is used to switch the authentication mechanism between Container authentication
 * and Spring Security authentication.
 * <p/>
 * Requests to the configured paths that carry a Basic Authorization header bypass the
 * Spring filter chain; all other requests are delegated to Spring.<br>
 * 
 */
public class DualAuthenticationInterceptor extends DelegatingFilterProxy {

    /** Logger */
    protected static final Log log = LogFactory.getLog(DualAuthenticationInterceptor.class);

    /** HTTP Header defintion for authorization */
    private static final String AUTHORIZATION = "Authorization";

    /** HTTP Header definition for Basic Authentication */
    private static final String BASIC = "Basic ";

    /** FilterConfig parameter for dualAuthenticationPathes */
    private static final String DUAL_AUTH_PATHES = "dualAuthenticationPathes";

    /** List of context-relative URI paths that are protected with dual authentication */
	private List<String> _dualAuthenticationPathes;

    /**
     * Only an exact servlet path match with a header starting "Basic " (case-sensitive, trailing
     * space) skips the Spring delegate. Such requests rely on container authentication alone.
     */
    @Override
    public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) req;
        if (_dualAuthenticationPathes.contains(request.getServletPath())) {
            String header = request.getHeader(AUTHORIZATION);
            if (header != null && header.startsWith(BASIC)) {
                log.debug("Basic: " + request.getAuthType());
                chain.doFilter(req, resp);
                return;
            }
        }
        log.debug("Spring");
        super.doFilter(req, resp, chain);
    }

    /**
     * Determine allowed serlvet paths for Container Authentication.
     */
    @Override
    public void initFilterBean() throws ServletException {
        // The superclass must initialise first so the filter config is available below.
        super.initFilterBean();

        FilterConfig filterConfig = super.getFilterConfig();
        String pathes = filterConfig.getInitParameter(DUAL_AUTH_PATHES);
        // Paths are split on commas without trimming, so "a, b" yields " b", which never matches.
        // With no parameter the list is empty and every request goes to Spring.
        _dualAuthenticationPathes = pathes != null ? Arrays.asList(pathes.split(",")) : new ArrayList<String>();
    }

}

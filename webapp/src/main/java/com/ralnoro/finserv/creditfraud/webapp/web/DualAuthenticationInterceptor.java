package com.ralnoro.finserv.creditfraud.webapp.web;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * This interceptor filter provides an alternative basic authentication (single-sign-on) and Spring LDAP
 * to provide support for CAC/PIV.  Spring Security initiates its own basic authentication
 * while the where CAC/PIV authentication is used and the first component to request
 * user information must initiate basic authentication for the browser.  So if Jersey is
 * invoked first, Spring (and CAC/PIV login page) will not be presented.
 * 
 * The SAS Stored Process (*.sj) servlet provides a mechanism to initiate basic
 * authentication and to obtain the authenticated user.  The authenticated user can
 * then be used in an AuthorizationService.
 * 
 * Provide security security-constraint(s) for resources using basic authentication:
 *  - <auth-method>BASIC</auth-method>
 * 
 * In addition, the pathes must be Spring security configuration, must be permited, i.e.,
 *  <security:http ..>
 *  	<security:intercept-url pattern="/myfile.sj*" access="permitAll" />
 *  ...
 *  </security:http>
 * 
 * The filter will simply ignore authentication if none provided.  Web resources provided
 * security-constraint(s) should not use basic authentication.
 * 
 */
public class DualAuthenticationInterceptor extends DelegatingFilterProxy {
	
	protected static final Logger	log = LogManager.getLogger(DualAuthenticationInterceptor.class);
	
	private static final String		AUTHORIZATION = "Authorization";
	private static final String		BASIC = "Basic ";
	
	private static final String		DUAL_AUTH_PATHES = "dualAuthenticationPathes";
	
	private List<String>			_dualAuthenticationPathes;
	
	/**
	 * Passes requests to configured paths carrying a Basic Authorization header straight down the chain;
	 * all other requests are delegated to Spring.
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;

		if (_dualAuthenticationPathes.contains(request.getServletPath())) {
			String header = request.getHeader(AUTHORIZATION);
			
			if (header != null && header.startsWith(BASIC)) {
				// Explicitly check request of authType.
				log.debug("Basic: " + request.getAuthType());
		
				chain.doFilter(req, resp);
		
				return;
			}
		}
		
		log.debug("Spring");
		
		super.doFilter(req, resp, chain);
	}

	@Override
	public void initFilterBean() throws ServletException {
		super.initFilterBean();
		
		FilterConfig fc = super.getFilterConfig();
		String pathes = fc.getInitParameter(DUAL_AUTH_PATHES);
		_dualAuthenticationPathes = (pathes != null) ? Arrays.asList(pathes.split(",")) : new ArrayList<String>();
	}
}

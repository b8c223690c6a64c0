package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.StringUtil;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.crypto.codec.Base64;

/**
 * This filter provides an alternative basic authentication (single-sign-on) and Spring LDAP
 * to provide support for CAC/PIV.  Spring Security initiates its own basic authentication
 * while the where CAC/PIV authentication is used and the first component to request
 * user information must initiate basic authentication for the browser.  So if Jersey is
 * invoked first, Spring (and CAC/PIV login page) will not be presented.
 * 
 * If an Authorization header is present and is denoted as being 'Basic' use a custom
 * basicAuthenticationService to process password.  Otherwise, validate the request for CSRF
 * (unless its URI is whitelisted) and pass chain to super, AuthenticationHttpFilter, which
 * processes other auth mechanisms.
 */
public class DualAuthenticationFilter extends AuthenticationHttpFilter {
	
	protected static final Logger	log = LogManager.getLogger(DualAuthenticationFilter.class);
	
	private static final String		AUTHORIZATION = "Authorization";
	private static final String		BASIC = "Basic ";
	private static final String 	CREDENTIAL_CHARSET = "UTF-8";
	
	private static final String 	JAAS_AUTHENTICATION_SERVICE = "jaasAuthenticationService";

	private static final String 	BASIC_AUTHETICATION_SERVICE = "basicAuthenticationService";
	// Whitelist of uris to ignore for csrf checks
	private static final String 	INIT_PARM_IGNORE_URIS = "whitelist";
	
	private AuthenticationService	_basicAuthenticationService;
	private List<String> _whitelist = new ArrayList<String>();
	
	/**
	 * Called by the web container to indicate to a filter that it is being taken out of service
	 */
	@Override
	public void destroy() {
		super.destroy();
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)resp;

		String header = request.getHeader(AUTHORIZATION);
		
		if (header != null && header.startsWith(BASIC)) {
			byte[]			base64Token = header.substring(6).getBytes(CREDENTIAL_CHARSET);
			String			token = new String(Base64.decode(base64Token), getCredentialsCharset(request));
			
			log.debug("Authorization: Basic");
			
			String username = "";
			String password = "";
			
			int delim = token.indexOf(":");

			if (delim != -1) {
				username = token.substring(0, delim);
				password = token.substring(delim + 1);
				
				try {
					AuthorizedPrincipal p = _basicAuthenticationService.authenticate(username, password);
					
					if (log.isDebugEnabled()) {
						log.debug("Principal: " + (p != null ? p.getUsername() : "null"));
					}
				} catch (AuthenticationException e) {
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication Failed:" + e.getLocalizedMessage());
					return;
				}
			} else {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication Failed");
				return;
			}
			
			chain.doFilter(request, response);
		} else {
			log.debug("Authorization: HTTP");

			try {
				validate(request);
			} catch (AuthorizationException e) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication Failed:" + e.getLocalizedMessage());
				return;
			}

			super.doFilter(req, resp, chain);
		}
	}
	
	private void validate(HttpServletRequest request) throws AuthorizationException {
		boolean exclude = false;
		String requestPath = request.getRequestURI().replaceAll(";[^/]*", "");
		String relativePath = requestPath.startsWith(request.getContextPath()) ? requestPath.substring(request.getContextPath().length()) : requestPath;
		for (String path : _whitelist) {
			if (requestPath.equals(path) || relativePath.equals(path)) {
				return;
			}
		}
		CSRFProtectionAspect.validate(request);
	}
	
	/**
	 * Returns the character set used to decode base-64 encoded credentials.
	 * 
	 * @param request
	 *            HTTP request containing credentials
	 * 
	 * @return character set used to decode base-64 encoded credentials
	 */
	private String getCredentialsCharset(HttpServletRequest request) {
		return CREDENTIAL_CHARSET;	// For now just return the default.
	}
	
	private List<String> getExcludePaths(FilterConfig config) {
		String parmValue = config.getInitParameter(INIT_PARM_IGNORE_URIS);

		if (parmValue == null) {
			return new ArrayList<String>();
		}

		parmValue = parmValue.replaceAll("\\s+", " ").trim();
		
		if (StringUtil.isEmpty(parmValue)) {
			return new ArrayList<String>();
		}
		
		return Arrays.asList(parmValue.split(" "));
	}

	/**
	 * Filter initialization method called by the container before any requests are processed
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {		
		super.init(config);

		String authParameter = config.getInitParameter(BASIC_AUTHETICATION_SERVICE);

		_basicAuthenticationService = (AuthenticationService)AppRegistryFactory.getAppRegistry().getBean(
			authParameter != null ? authParameter : JAAS_AUTHENTICATION_SERVICE);	
		
		_whitelist = getExcludePaths(config);
	}
}

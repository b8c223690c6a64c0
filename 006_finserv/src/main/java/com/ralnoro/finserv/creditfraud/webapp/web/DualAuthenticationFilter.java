/*
 * Authenticates requests to the endpoints this filter is mapped to in one of two ways, chosen by
 * the Authorization header. A header starting with "Basic " is decoded into a username and
 * password and checked against the AuthenticationService bean picked in init. A failed check ends
 * the request with 401; a successful one continues the chain. Any other request passes the
 * whitelist and the CSRF header check of CSRFProtectionAspect.validate, then goes to the inherited
 * AuthenticationHttpFilter handling. init must run first, because it sets both the service and the
 * whitelist.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.StringUtil;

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
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.crypto.codec.Base64;

/**
 * This filter can be used to protect a REST service from unwanted users.
 * Currently, basic and HTTP authentication are supported.  use the
 * filter mapping -> url-pattern tag to restrict the endpoint(s).
 *
 **/
public class DualAuthenticationFilter extends AuthenticationHttpFilter {

    protected static final Log log = LogFactory.getLog(DualAuthenticationFilter.class);

    private static final String AUTHORIZATION = "Authorization";
    private static final String BASIC = "Basic ";
    private static final String CREDENTIAL_CHARSET = "UTF-8";

    private static final String JAAS_AUTHENTICATION_SERVICE = "jaasAuthenticationService";
    private static final String BASIC_AUTHETICATION_SERVICE = "basicAuthenticationService";

    /**
     * Init parameter holding whitespace-separated paths that skip the CSRF check.
     */
    private static final String INIT_PARM_IGNORE_URIS = "whitelist";

    private AuthenticationService _basicAuthenticationService;

    /**
     * Replaced in init by getExcludePaths, which may return a fixed-size list, so nothing adds to
     * it afterwards.
     */
    private List<String> _whitelist = new ArrayList<String>();

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;

        String header = request.getHeader(AUTHORIZATION); // Authorization header

        if (header != null && header.startsWith(BASIC)) {

            // 6 is the length of "Basic ", so only the encoded credentials are decoded; the prefix
            // match above is case-sensitive.
            byte[] base64Token = header.substring(6).getBytes(CREDENTIAL_CHARSET);
            String token = new String(Base64.decode(base64Token), getCredentialsCharset(request));
            //get username and password
            // Allow Basic Authentication

            log.debug("Authorization: Basic");
            String username = "";
            String password = "";
            // Only the first colon splits the token, so a password may contain colons; e.g.
            // "ann:a:b" gives user "ann" and password "a:b".
            int delim = token.indexOf(":");

            if (delim != -1) {

                username = token.substring(0, delim);
                password = token.substring(delim + 1);

                try {
                   // The returned principal is only logged; after a successful call the request
                   // continues unchanged.
                   AuthorizedPrincipal p =  _basicAuthenticationService.authenticate(username, password);
                   if (log.isDebugEnabled()){log.debug("Principal: " + (p != null ? p.getUsername() : "null"));}
                }
                catch (AuthenticationException ae) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED,  "Authentication Failed:" +  ae.getLocalizedMessage());
                    return;
                }
            }
            else {
                // a token without a username/password separator cannot be authenticated
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED,  "Authentication Failed:" +  " invalid basic authentication token");
                return;
            }
            //continue filter chain
            chain.doFilter(request, response);
        }
        else {

            log.debug("Authorization: HTTP");
            // otherwise, assume they are using HTTP
            try{
                // Whitelisted paths skip only the CSRF check; super.doFilter still runs for them.
                validate(request);
            } catch( AuthorizationException ae) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED,  "Authentication Failed:" +  ae.getLocalizedMessage());
                return;
            }

            // call to super class:  AuthenticationHttpFilter
            super.doFilter(req, resp, chain);
        }

    }

    private void validate(HttpServletRequest request) throws AuthorizationException {

        boolean exclude = false;

        // check to see if it is an excluded URI
        String requestPath = stripPathParameters(request.getRequestURI());
        String contextPath = request.getContextPath();
        // Whitelist entries may be written with or without the context path; e.g. URI
        // "/app/rest/ping;jsessionid=X" with context "/app" is compared both as "/app/rest/ping"
        // and as "/rest/ping".
        String relativePath = (contextPath != null && requestPath.startsWith(contextPath)) ? requestPath.substring(contextPath.length()) : requestPath;
        for(String path : _whitelist) {

            if(requestPath.equals(path) || relativePath.equals(path)) {
                return;
            }
        }

        // if not an exclude, check CSRF implications
        CSRFProtectionAspect.validate(request);
    }

    private static String stripPathParameters(String uri) {
        // Removes each ";..." run up to the next slash, such as a session-id path parameter; a
        // null URI becomes "", so the comparisons in validate need no null check.
        return uri == null ? "" : uri.replaceAll(";[^/]*", "");
    }

    private String getCredentialsCharset(HttpServletRequest request) {
            // The request is not consulted; credentials are always decoded as UTF-8.
            return CREDENTIAL_CHARSET;
    }

    private List<String> getExcludePaths(FilterConfig arg) {

        String parmValue = arg.getInitParameter(INIT_PARM_IGNORE_URIS);
        if (parmValue == null) return new ArrayList<String>();

        // change any whitespace entries to single space characters
        parmValue = parmValue.replaceAll("\\s+"," ").trim();

        if (StringUtil.isEmpty(parmValue)) {
            return new ArrayList<String>();
        } else {
            return Arrays.asList( parmValue.split(" "));
        }
    }

    @Override
    public void init(FilterConfig arg) throws ServletException {

        // Superclass setup runs first, so the inherited HTTP authentication is configured before
        // this filter's own settings.
        super.init(arg);

        String authParameter = arg.getInitParameter(BASIC_AUTHETICATION_SERVICE);
        // An init parameter can name a different service bean; without one, the JAAS bean name is
        // used.
        _basicAuthenticationService = (AuthenticationService) AppRegistryFactory.getAppRegistry().getBean(authParameter !=null ? authParameter : JAAS_AUTHENTICATION_SERVICE);
        _whitelist = getExcludePaths(arg);
    }

}

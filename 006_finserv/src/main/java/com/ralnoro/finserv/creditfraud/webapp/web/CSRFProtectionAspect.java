/*
 * Guards Struts dispatch actions and Ajax requests against cross-site request forgery by comparing
 * a random per-session token with a copy sent by the client. A token is created after
 * AuthenticationHttpFilter.login returns and is stored in the session under SESSION_TOKEN. It is
 * removed before logOut, so both checks depend on a login having stored it first. Annotated action
 * methods must arrive by POST with the token as a parameter or, for XMLHttpRequest calls, as a
 * header. The static validate method applies the header check to non-GET Ajax requests for callers
 * outside the aspect.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Provides a means of protecting against cross-site forgery attacks
 */
@Aspect
public class CSRFProtectionAspect {

    private static final Log log = LogFactory.getLog(CSRFProtectionAspect.class);

    /**
     * Token length in bits; createNewToken divides by 8, so each token is 32 random bytes.
     */
    public static final int TOKEN_SIZE = 256;
    /**
     * Name used both as a request parameter and as a request header for the client's copy of the
     * token.
     */
    public static final String CLIENT_TOKEN_NAME = "__sfmrt";
    /**
     * Session attribute key written by addCSRFTokenToSession, removed by
     * removeCSRFTokenFromSession and read by both checks.
     */
    public static final String SESSION_TOKEN =  "CSRF_TOKEN";
    public static final String DEFAULT_ALG = "SHA1PRNG";

    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * One generator serves every token this aspect instance creates; it is seeded once in the
     * constructor.
     */
    private SecureRandom _tokenGenerator;

    /**
     * Default constructor, initializes the token generator.
     */
    public CSRFProtectionAspect() {

        // first, create a seed for the random number generator
        try {
            long ct = System.currentTimeMillis();
            // The seed length comes from the clock: ct % 32 is 0..31, and values under 16 are
            // raised by 16, so the seed is 16 to 31 bytes; e.g. a remainder of 5 gives 21 bytes.
            int numBytes = (int) (ct % 32);
            if (numBytes < 16) {
                numBytes += 16;
            }

            SecureRandom seedGenerator = SecureRandom.getInstance(DEFAULT_ALG);
            byte seed[] = seedGenerator.generateSeed(numBytes);

            // now create the actual generator
            _tokenGenerator = SecureRandom.getInstance(DEFAULT_ALG);
            _tokenGenerator.setSeed(seed);
        }
        catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            // Without the SHA1PRNG algorithm the aspect cannot create tokens, so construction
            // fails instead of leaving _tokenGenerator null.
            throw new IllegalStateException(nsae);
        }
    }

    /**
     * Runs before any public method of a DispatchAction subtype annotated with CSRFProtect whose
     * third argument is the request; an exception thrown here stops the action method from
     * running.
     */
    @Before("execution(public * org.apache.struts.actions.DispatchAction+.*(..))"
            + " && @annotation(CSRFProtect)"
            + "&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
    public void adviseActionMethod(HttpServletRequest request) throws AuthorizationException,
            UnsupportedEncodingException {

        String method = request.getParameter("method");

        HttpSession session = request.getSession(false);
        // Without an existing session there is no stored token to compare, so the call is rejected
        // with a localized usage message.
        if (session == null) {
            throw new IllegalStateException(resourceBundleUtil.getString(
                    "creditfraud.csrf.aspect.usage.error.txt", request
                            .getLocales()));
        }
        else {
            // we have a session, it should contain a CSRF token
            // if not, blow up
            enforceHttpPost(request, session);

            String sessionToken = (String) session.getAttribute(SESSION_TOKEN);

            // CLIENT_TOKEN_NAME should be POSTed as a query parameter on security critical requests
            // if that doesn't work, look in the headers
            String clientToken = request.getParameter(CLIENT_TOKEN_NAME);
            // The header is read only for Ajax calls that sent no parameter; a parameter, when
            // present, always wins.
            if (clientToken == null && "XMLHttpRequest".equals(request.getHeader("x-requested-with"))) {
                clientToken = request.getHeader(CLIENT_TOKEN_NAME);
            }

            // CSRF protection, do the tokens match?
            if (!sessionToken.equals(clientToken)) {
                if(clientToken == null) {
                    log.debug("Client token was not passed in request");
                }
                log.error("CSRF client token did not match session token");
                log.error("Request URI:  " + request.getRequestURI() + ", method=" + method);
                throw new AuthorizationException(new ResourceEntry(
                        "creditfraud.csrf.attack.detected.txt"));
            }
            else {
                log.debug("CSRF client token is valid");
            }
        }
    }
    /**
     * Runs only when login returns normally, and stores a fresh token over any earlier one, so
     * each login rotates the token; if no session exists, nothing is stored.
     */
    @AfterReturning("execution(private void com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter.login(..))"
            + "&& args(..,request, response)")
    public void addCSRFTokenToSession(HttpServletRequest request,
            HttpServletResponse response) throws UnsupportedEncodingException {

        HttpSession session = request.getSession(false);
        if (session != null) {
            log.debug("Adding CSRF token to session");
            String tokenValue = createNewToken();
            session.setAttribute(SESSION_TOKEN, tokenValue);
        }
    }
    /**
     * Runs before logOut starts, so the token is already gone even if logOut then throws.
     */
    @Before("execution(private void com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter.logOut(..))"
            + "&& args(request, response)")
    public void removeCSRFTokenFromSession(HttpServletRequest request,
            HttpServletResponse response) {

        HttpSession session = request.getSession(false);
        if (session != null) {
            log.debug("Removing CSRF token from session");
            session.removeAttribute(SESSION_TOKEN);
        }
    }

    /**
     * Validates the CSRF token value on the client request with the token value in the session
     * @param request
     * @throws AuthorizationException if the request was not valid
     */
    public static void validate(HttpServletRequest request) throws AuthorizationException {

        // GET requests pass unchecked, as do non-Ajax requests with other methods, because only
        // the XMLHttpRequest branch below compares tokens.
        if("GET".equals(request.getMethod())){
            return;
        }
        if ("XMLHttpRequest".equals(request.getHeader("x-requested-with"))) {
            String clientToken = request.getHeader(CLIENT_TOKEN_NAME);

            HttpSession session = request.getSession(false);
            String sessionToken = session != null ? (String) session.getAttribute(SESSION_TOKEN) : null;
            
            // CSRF protection, do the tokens match?
            if (StringUtil.isEmpty(sessionToken) || !sessionToken.equals(clientToken)) {
                if (clientToken == null) {
                    log.debug("Client token was not passed in request");
                }
                log.error("CSRF client token did not match session token");
                log.error("Rest Request URI:  " + request.getRequestURI() + ", method=" + request.getMethod());

                throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.attack.detected.txt"));
            }
        }
    }


    /**
     * Creates a new token value of TOKEN_SIZE.
     * 
     * @return the token value to place in the client/session
     */
    private String createNewToken() throws UnsupportedEncodingException {
        log.debug("Creating new CSRF token");
        byte token[] = new byte[TOKEN_SIZE / 8];
        _tokenGenerator.nextBytes(token);

        // hexString encode the token
        return new String(Hex.encodeHex(token));
    }

    private void enforceHttpPost(final HttpServletRequest request, final HttpSession session) throws AuthorizationException, UnsupportedEncodingException {

        // The method name must match "POST" exactly; any other verb is rejected before the token
        // is looked at.
        if(!"POST".equals(request.getMethod())){
            log.error("HTTP Post is required for request. The current request method is " + request.getMethod());
            log.error("Request URI:  " + request.getRequestURI() + ", method=" + request.getParameter("method"));

            throw new AuthorizationException(new ResourceEntry(
                    "creditfraud.csrf.post.required.txt"));
        }
    }
}

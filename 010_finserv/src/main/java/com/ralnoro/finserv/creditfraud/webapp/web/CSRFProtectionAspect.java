package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * <p>
 * Base Cross-Site Request Forgery Protection aspect.
 * </p>
 * <p>
 * 1) If the session-token and client-token do not match, throw an exception (AuthorizationException)
 * 2) If HTTP POST is not used for the requested servlet/method, throw an exception (AuthorizationException)
 * </p>
 */
@Aspect
public class CSRFProtectionAspect {

    private static final Log log = LogFactory.getLog(CSRFProtectionAspect.class);
    /**
     * Log levels are captured once at class load, so later level changes do not affect debug() and
     * error().
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    private static final boolean ERROR = log.isErrorEnabled();

    // Random token size in bits
    public static final int TOKEN_SIZE = 256;
    /**
     * The same name is used for the request parameter, the AJAX header and the cookie.
     */
    public static final String CLIENT_TOKEN_NAME = "__sfmrt";
    public static final String SESSION_TOKEN = "CSRF_TOKEN";

    // Default token pseudo-random number generator algorithm
    public static final String DEFAULT_ALG = "SHA1PRNG";

    // Pseudo-random number generator for creating CSRF tokens
    private SecureRandom _tokenGenerator;

    /**
     * Create the CSRF token generator
     */
    public CSRFProtectionAspect() {
        try {
            // Each aspect instance gets its own token generator, seeded from a separate generator
            // instance.
            SecureRandom _seedGenerator = SecureRandom.getInstance(DEFAULT_ALG);
            // Create a 20-byte seed for the session token generator every time a new aspect is created
            byte[] seed = _seedGenerator.generateSeed(20);
            _tokenGenerator = SecureRandom.getInstance(DEFAULT_ALG);
            _tokenGenerator.setSeed(seed);
        } catch (NoSuchAlgorithmException e) {
            // If exception is throw, something is horribly out of order with the VM that isn't permitting the
            // instantiation of this known random algorithm
            e.printStackTrace();
            // Construction fails outright rather than leaving _tokenGenerator null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * <p>
     * Advise CSRF token challenge.
     * </p>
     *
     * @param request
     * @throws AuthorizationException
     */
    @Before("execution(public * org.apache.struts.actions.DispatchAction+.*(..)) && @annotation(CSRFProtect)" +
            "&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
    public void adviseActionMethod(HttpServletRequest request) throws AuthorizationException, UnsupportedEncodingException {

        // Used only in the error log line below.
        String method = (String) request.getParameter("method");
        HttpSession session = request.getSession(false);
        // Advised methods require an existing session. Without one, the request fails with a
        // localised IllegalStateException.
        if (session == null) {
            ResourceEntry entry = new ResourceEntry("creditfraud.csrf.aspect.usage.error.txt");
            throw new IllegalStateException(entry.getValue(request.getLocales()));
        }
        // The POST check runs before the token comparison, so a GET fails with the post-required
        // message even when it carries a valid token.
        enforceHttpPost(request, session);
        String sessionToken = (String) session.getAttribute(SESSION_TOKEN);
        String clientToken = request.getParameter(CLIENT_TOKEN_NAME);
        // AJAX requests may pass the token as a header instead of a parameter
        if (clientToken == null && "XMLHttpRequest".equals(request.getHeader("x-requested-with"))) {
            clientToken = request.getHeader(CLIENT_TOKEN_NAME);
        }
        // The session token is the receiver, so a missing client token simply mismatches.
        if (!sessionToken.equals(clientToken)) {
            if (clientToken == null) {
                debug("Client token was not passed in request");
            }
            error("CSRF client token did not match session token");
            error("Request URI:  " + request.getRequestURI() + ", method=" + method);
            throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.attack.detected.txt"));
        }
        debug("CSRF client token is valid");
    }

    /**
     * <p>
     * Add session attribute CSRF token upon login to session.
     * </p>
     *
     * @param request
     * @param response
     * @throws java.io.UnsupportedEncodingException
     */
    @AfterReturning("execution(private void com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter.login(..))"
            + "&& args(..,request, response)")
    public void addCSRFTokenToSession(HttpServletRequest request, HttpServletResponse response)
            throws UnsupportedEncodingException {
        HttpSession session = request.getSession(false);
        if (session != null) {
            debug("Adding CSRF token to session");
            // Runs only after login returns normally, and issues a new token that replaces any
            // earlier one in the session.
            String tokenValue = createNewToken();
            session.setAttribute(SESSION_TOKEN, tokenValue);
            Cookie cookie = new Cookie(CLIENT_TOKEN_NAME, tokenValue);
            // The cookie is marked secure only when this request arrived over https.
            cookie.setSecure("https".equals(request.getScheme()));
            response.addCookie(cookie);
        }
    }

    /**
     * <p>
     * Handle logout to remove CSRF token check.
     * </p>
     *
     * @param request
     * @param response
     */
    @Before("execution(private void com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter.logOut(..))"
            + "&& args(request, response)")
    public void removeCSRFTokenFromSession(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            debug("Removing CSRF token from session");
            // This is @Before advice, so the token is gone before logOut itself runs.
            session.removeAttribute(SESSION_TOKEN);

            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals(CLIENT_TOKEN_NAME)) {
                        // A max age of 0 with an empty value tells the browser to delete the
                        // cookie.
                        cookie.setMaxAge(0);
                        cookie.setValue("");
                        response.addCookie(cookie);
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Creates a new CSRF token.
     * </p>
     *
     * @return A new, unique token that will be used to identify the session
     */
    private String createNewToken() throws UnsupportedEncodingException {
        debug("Creating new CSRF token");
        // 256 bits gives 32 bytes, which hex-encode to a 64-character token.
        byte[] token = new byte[TOKEN_SIZE / 8];
        _tokenGenerator.nextBytes(token);
        return new String(Hex.encodeHex(token));
    }

    /**
     * <p>
     * Throw an authorization exception if the request is not being made with
     * an HTTP Post method
     * </p>
     *
     * @param request
     * @param session
     * @throws AuthorizationException
     */
    private void enforceHttpPost(HttpServletRequest request, HttpSession session) throws AuthorizationException,
            UnsupportedEncodingException {
        // Exact, case-sensitive match, so only "POST" passes.
        if (!"POST".equals(request.getMethod())) {
            error("HTTP Post not allowed for request");
            error("Request URI:  " + request.getRequestURI() + ", method=" + request.getParameter("method"));
            throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.post.required.txt"));
        }
    }

    /**
     * <p>
     * Log debug message, if debug logging is enabled.
     * </p>
     *
     * @param stmt A debug message to log
     */
    private void debug(String stmt) {
        if (DEBUG) {
            log.debug(stmt);
        }
    }

    /**
     * <p>
     * Log error message, if error logging is enabled.
     * </p>
     *
     * @param stmt An error message to log
     */
    private void error(String stmt) {
        if (ERROR) {
            log.error(stmt);
        }
    }
}

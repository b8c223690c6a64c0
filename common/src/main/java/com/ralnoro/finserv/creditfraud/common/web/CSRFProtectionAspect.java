package com.ralnoro.finserv.creditfraud.common.web;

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

@Aspect
public class CSRFProtectionAspect {
	
	private static final Log log = LogFactory.getLog(CSRFProtectionAspect.class);
	/**
	 * Log levels are sampled once at class load, so later level changes do not affect debug() and
	 * error().
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	private static final boolean ERROR = log.isErrorEnabled();
	
	/**
	 * Size in bits: 256/8 = 32 random bytes, hex-encoded to 64 characters.
	 */
	public static final int TOKEN_SIZE = 256;
	public static final String CLIENT_TOKEN_NAME = "__sfmrt";
	public static final String SESSION_TOKEN = "CSRF_TOKEN";
	public static final String DEFAULT_ALG = "SHA1PRNG";
	
	private SecureRandom _tokenGenerator;

	/**
	 * Constructor - initializes the random number generator used for generating
	 * security related tokens
	 */
	public CSRFProtectionAspect() {
		
		try {
			
			// generateSeed draws 20 fresh seed bytes; setSeed before the first nextBytes makes
			// them the SHA1PRNG starting seed.
			SecureRandom seedGenerator = SecureRandom.getInstance("SHA1PRNG");
			byte[] seed = seedGenerator.generateSeed(20);
			_tokenGenerator = SecureRandom.getInstance(DEFAULT_ALG);
			_tokenGenerator.setSeed(seed);
		}
		catch (NoSuchAlgorithmException e) {
			
			e.printStackTrace();
			// Construction fails outright, so the aspect never exists without a token generator.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Protects the action by ensuring that the request contains a valid CSRF security
	 * token
	 * 
	 * @param request The HTTP servlet request 
	 * @throws AuthorizationException 
	 * @throws UnsupportedEncodingException 
	 */
	@Before("execution(public * org.apache.struts.actions.DispatchAction+.*(..)) && @annotation(CSRFProtect)" +
			"&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
	public void adviseActionMethod(HttpServletRequest request) 
	throws AuthorizationException, UnsupportedEncodingException {
		
		// Read only for the log messages below.
		String method = request.getParameter("method");
		HttpSession session = request.getSession(false);
		if (session == null) {
			// This is a programmatic error as you cannot invoke this method without
			// a valid session.  Security should be focused on PREVENTING security flaws,
			// not working around them.
			throw new IllegalStateException(new ResourceEntry("creditfraud.csrf.aspect.usage.error.txt").getValue(request.getLocales()));
		}
		
		// Ensure the request method is HTTP POST
		enforceHttpPost(request, session);
		
		// Retrieve the session token for comparison to the client token
		String sessionToken = (String)session.getAttribute(SESSION_TOKEN);
		
		String clientToken = request.getParameter(CLIENT_TOKEN_NAME);
		// The header is used only for Ajax requests and only when no parameter was sent; a request
		// parameter always takes precedence.
		if ((clientToken == null) && ("XMLHttpRequest".equals(request.getHeader("x-requested-with")))) {
			
			// Capture the value from the request header
			clientToken = request.getHeader(CLIENT_TOKEN_NAME);
		}

		// A missing session token rejects every request, including one that also sends no client
		// token.
		if (sessionToken == null || sessionToken.equals(clientToken) == false) {
			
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
	 * Creates a CSRF token after a successful login, binds it to the session
	 * and hands it to the client in a cookie
	 * 
	 * @param request The HTTP servlet request 
	 * @param response The HTTP servlet response
	 * @throws UnsupportedEncodingException 
	 */
	@AfterReturning("execution(private void com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter.login(..))" +
    	"&& args(..,request, response)")
	public void addCSRFTokenToSession(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException {
		
		// Without a session after login no token is issued, and later protected calls in that
		// session fail.
		HttpSession session = request.getSession(false);
		if (session != null) {
			
			debug("Adding CSRF token to session");
			
			// Create the token
			String tokenValue = createNewToken();
			
			// Bind the security token with the session
			session.setAttribute(CSRFProtectionAspect.SESSION_TOKEN, tokenValue);
			
			// Place the token into the cookie for client access
			Cookie cookie = new Cookie(CLIENT_TOKEN_NAME, tokenValue);
			// The Secure flag is set only for https requests, so the cookie is still returned over
			// plain http.
			cookie.setSecure("https".equals(request.getScheme()));
			response.addCookie(cookie);
		}
	}
	
	/**
	 * Removes the token from the session upon logging out
	 * 
	 * @param request The HTTP request
	 * @param response The HTTP response
	 */
	@Before("execution(private void com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter.logOut(..))" +
			"&& args(request, response)")
	public void removeCSRFTokenFromSession(HttpServletRequest request, HttpServletResponse response) {
		
		// Runs before logOut, while the session is still available to clear.
		HttpSession session = request.getSession(false);
		if (session != null) {

			debug("Removing CSRF token from session");
			
			// Remove from session
			session.removeAttribute(CSRFProtectionAspect.SESSION_TOKEN);
			
			// Retrieve the cookie and clear the value
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				
				for (Cookie cookie : cookies) {
					
					if (cookie.getName().equals(CLIENT_TOKEN_NAME)) {
						
						// Clear the value and set maxage to zero to ensure
						// the browser clears the cookie
						cookie.setMaxAge(0);
						// An empty value with max age 0 is the standard way to make the browser
						// delete the cookie.
						cookie.setValue("");
						response.addCookie(cookie);
					}
				}
			}
		}
	}
	
	/**
	 * Creates a new token
	 * 
	 * @return The newly created token
	 */
	private String createNewToken() throws UnsupportedEncodingException {
		
		debug("Creating new CSRF token");
		
		byte[] token = new byte[TOKEN_SIZE/8];
	
		// The shared generator is used on every login, so all tokens come from the single seeded
		// instance.
		_tokenGenerator.nextBytes(token);
		
		return new String(Hex.encodeHex(token));
	}

	/**
	 * Ensures that the current HTTP request is that of a POST
	 * @param request The HTTP servlet request 
	 * @throws AuthorizationException 
	 * @throws UnsupportedEncodingException 
	 */
	private void enforceHttpPost(HttpServletRequest request, HttpSession session) 
	throws AuthorizationException, UnsupportedEncodingException {
		
		if (!"POST".equals(request.getMethod())) {
			error("HTTP Post not allowed for request");
			error("Request URI:  " + request.getRequestURI() + ", method=" + request.getParameter("method"));
			throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.post.required.txt"));
		}
	}
	
	private void debug(String stmt) {
		if (DEBUG) {
			log.debug(stmt);
		}
	}
	
	private void error(String stmt) {
		if (ERROR) {
			log.error(stmt);
		}
	}
}

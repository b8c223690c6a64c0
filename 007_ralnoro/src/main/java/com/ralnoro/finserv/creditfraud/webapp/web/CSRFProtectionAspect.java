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
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * This aspect enables Cross-Site Request Forgery (CSRF) protection to the
 * application. A synchronizer token is stored in the user session and sent
 * by the client as a request parameter (or, for XMLHttpRequest calls, as a
 * request header). If the token stored in the session matches the client
 * value, then the action is allowed to proceed. If the token fails to match,
 * then an authorization exception is thrown.
 * 
 * The token is created during the login process, stored in the session and
 * returned to the user as a cookie. It is removed from the session at logout.
 * 
 * TOKEN_SIZE is the size of the token in bits. The token is then hex encoded
 * and will be TOKEN_SIZE/4 characters long.
 */
@Aspect
public class CSRFProtectionAspect  {

    private static final Log log = LogFactory.getLog(CSRFProtectionAspect.class);

    public static final int TOKEN_SIZE = 256; // 256 bits will generate a 64 characters synchronizer token
    /**
     * The same name is used for the request parameter, the XMLHttpRequest header and the cookie.
     */
    public static final String CLIENT_TOKEN_NAME = "__sfmrt";
    public static final String SESSION_TOKEN = "CSRF_TOKEN";
    public static final String DEFAULT_ALG = "SHA1PRNG";

    /**
     * One generator, created once per aspect instance, supplies the tokens for every login that
     * this aspect handles.
     */
    private SecureRandom  _tokenGenerator;

    /**
     * Constructor
     */
    public CSRFProtectionAspect() {
       // Initialize the token generator with a seed produced by a separate
       // secure random generator.
       try {
          SecureRandom seedGenerator = SecureRandom.getInstance(DEFAULT_ALG);
          // Seeds the token generator with 20 bytes produced by a second SHA1PRNG instance.
          byte[] seed = seedGenerator.generateSeed( 20 );
          _tokenGenerator = SecureRandom.getInstance(DEFAULT_ALG);

          // Set the seed with the secure random bytes
          _tokenGenerator.setSeed( seed );
       } catch ( NoSuchAlgorithmException e ) {
          e.printStackTrace();
          // A missing algorithm aborts construction, so the aspect never exists without a
          // generator.
          throw new IllegalStateException( e );
       }
    }

    /**
     * When an annotated public struts dispatch action method is called the CSRF
     * token in the client is compared to the token stored in the session. If
     * they do not match, then the attack is stopped. The request must also be
     * an HTTP POST.
     *     
     * @param request Http servlet request from MVC context to validate against session.
     * @throws AuthorizationException When the CSRF token doesn't match the value stored in the session.
     * @throws UnsupportedEncodingException 
     */
    @Before("execution(public * org.apache.struts.actions.DispatchAction+.*(..)) &&" +
    		" @annotation(CSRFProtect)&&" +
    		" args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
    public void adviseActionMethod( HttpServletRequest request ) throws AuthorizationException, UnsupportedEncodingException
    {	
    	// Read only so the error log below can name the dispatched method.
    	String method = (String)request.getParameter("method");
    	
        // Session must exist at this point or an error occurred during login.
        HttpSession session = request.getSession( false );
        if ( session == null )
        {
            // A missing session is reported as IllegalStateException, not as an authorization
            // failure. Its message is localized using the request's locales.
            throw new IllegalStateException( new ResourceEntry("creditfraud.csrf.aspect.usage.error.txt").getValue(request.getLocales()) );
        }

        // Only HTTP POST requests are accepted.
        enforceHttpPost(request, session);

        String sessionToken = (String)session.getAttribute( SESSION_TOKEN );
        // Look for the token in the regular form parameter first
    	String clientToken = request.getParameter( CLIENT_TOKEN_NAME );
    	// The header is checked only for XMLHttpRequest calls and only when no parameter was sent.
    	// A parameter that is present always wins, even if it is wrong.
    	if (clientToken == null && "XMLHttpRequest".equals(request.getHeader("x-requested-with"))) {
    		// check if it is in the header instead
    		clientToken = request.getHeader( CLIENT_TOKEN_NAME );
    	}
    	
        // equals with a null client token returns false, so a missing token is rejected in the
        // same way as a wrong one.
        if ( ! sessionToken.equals( clientToken )  )        	
        {
        	if ( clientToken == null ) {
        		log.debug( "Client token was not passed in request" );
        	}
           	log.error( "CSRF client token did not match session token" );
        	log.error( "Request URI:  " + request.getRequestURI() + ", method=" + method);
            throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.attack.detected.txt"));
        } else {
        	log.debug( "CSRF client token is valid" );
        }
        return;
    }

    /**
     * The CSRF token is added to the session after the login and sent to the
     * client as a cookie.
     * @param request Http servlet request from MVC context.
     * @param response Http servlet response from MVC context.
     * @throws UnsupportedEncodingException 
     */
    @AfterReturning
    (value = "execution(private void com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter.login(..))&& " +
    		"args(..,request, response)")
    public void addCSRFTokenToSession(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException {
    	
    	HttpSession session = request.getSession( false );
    	// Without a session, no token is created and no cookie is sent.
    	if ( session != null ) {
    		log.debug("Adding CSRF token to session");
    		// Each login gets a fresh token, which replaces any earlier one in the session.
    		String tokenValue = createNewToken();
    		session.setAttribute( SESSION_TOKEN, tokenValue);
    		// The cookie carries the same value as the session attribute, so the client can send
    		// it back as the parameter or header. It is marked Secure only for HTTPS requests.
    		Cookie cookie = new Cookie( CLIENT_TOKEN_NAME, tokenValue );
    		cookie.setSecure("https".equals(request.getScheme()));
    		response.addCookie(cookie);
    	}
    	
    }

    /**
     * The CSRF token is removed from the session at logout and the token cookie is cleared.
     * @param request Http servlet request from MVC context.
     * @param response Http servlet response from MVC context.
     */
    @Before
    (value = "execution(private void com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter.logOut(..))&& " +
    		"args(request, response)")
    public void removeCSRFTokenFromSession(HttpServletRequest request, HttpServletResponse response) {

    	// Runs before logOut, while the session and its token still exist.
    	HttpSession session = request.getSession( false );
    	if ( session != null ) {
    		log.debug("Removing CSRF token from session");
    		session.removeAttribute( SESSION_TOKEN );
    		Cookie[] cookies = request.getCookies();
    		if (cookies != null) {
    			for (Cookie cookie : cookies) {
    				if (cookie.getName().equals(CLIENT_TOKEN_NAME)) {
    					// Max age 0 with an empty value tells the browser to delete the cookie.
    					cookie.setMaxAge(0);
    					cookie.setValue("");
    					response.addCookie(cookie);
    				}
    			}
    		}
    	}
    	
    }

    /** 
     * Generates and returns a randomly generated token of TOKEN_SIZE bits,
     * hex encoded.
     * @return Synchronized token for request validation.
     * @throws UnsupportedEncodingException 
     */
    private String createNewToken() throws UnsupportedEncodingException {
        log.debug("Creating new CSRF token");
        // 256 / 8 = 32 random bytes, which hex-encode to 64 characters.
        byte[] token = new byte[TOKEN_SIZE/8];
        _tokenGenerator.nextBytes( token );
        return new String(Hex.encodeHex(token));
    }
    
    /**
     * Enforce that only HTTP POST can be used for actions.
     * @param request
     * @throws AuthorizationException
     * @throws UnsupportedEncodingException
     */
    private void enforceHttpPost(HttpServletRequest request, HttpSession session) throws AuthorizationException, UnsupportedEncodingException {
        // The check is case-sensitive, so only the exact method name "POST" passes. It runs before
        // the token is compared, so a non-POST request fails here even with a valid token.
        if ( "POST".equals( request.getMethod() ) == false ) {
            log.error( "HTTP Post is required for request. The current request method is " + request.getMethod() );
        	log.error( "Request URI:  " + request.getRequestURI() + ", method=" + request.getParameter("method"));
            throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.post.required.txt"));
        }
    }
}

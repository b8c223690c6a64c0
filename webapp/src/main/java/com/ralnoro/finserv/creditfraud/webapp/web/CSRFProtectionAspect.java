package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.http.HttpStatus;

/**
 * CSRFProtectionAspect is an annotation driven aspect that enforces Cross Site Request Forgery (CSRF) security by
 * placing a random value in the session and requiring protected requests to carry the same value. Methods annotated
 * with CSRFProtect fail if the token passed in the request (parameter or header named <code>__sfmrt</code>) does not
 * match the session token. <p> Upon login the session attribute {@link #SESSION_TOKEN} is set to a randomly generated
 * value by {@link #addCSRFTokenToSession}; upon logout it is removed by {@link #removeCSRFTokenFromSession}. </p>
 */
@Aspect
public class CSRFProtectionAspect {

    final private static Logger log = LogManager.getLogger(CSRFProtectionAspect.class);

    public final static int TOKEN_SIZE = 256;

    /**
     * The request parameter or header name carrying the client CSRF token.
     */
    public final static String CLIENT_TOKEN_NAME = "__sfmrt";

    /**
     * The session attribute name holding the CSRF token.
     */
    public final static String SESSION_TOKEN = "CSRF_TOKEN";

    /**
     * The SecureRandom algorithm used to generate CSRF tokens
     */
    public final static String DEFAULT_ALG = "SHA1PRNG";

    /** Login context name for which REST calls without a session are let through */
    public final static String JAAS_LOGIN_CONTEXT_NAME = "PFS";

    /** resource bundle util */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /** Random token generator */
    private SecureRandom _tokenGenerator;


    private static CSRFProtectionAspect _instance;

    /** The one instance of this aspect, made on first use (the registry is up by then): the woven advice and the callers share it. */
    public static synchronized CSRFProtectionAspect aspectOf() {
        if (_instance == null) {
            _instance = new CSRFProtectionAspect();
        }
        return _instance;
    }

    /** CSRFProtectionAspect constructor. */
    public CSRFProtectionAspect() {
        try {
            long ct = System.currentTimeMillis();
            int numBytes = (int) (ct % 32);

            if (numBytes < 16) {
                numBytes = 16 + numBytes;
            }

            SecureRandom seedGenerator = SecureRandom.getInstance(DEFAULT_ALG);
            byte[] seed = seedGenerator.generateSeed(numBytes);
            this._tokenGenerator = SecureRandom.getInstance(DEFAULT_ALG);
            this._tokenGenerator.setSeed(seed);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The advice on the Struts action methods annotated with CSRFProtect (some actions also call it
     * themselves): requires an HTTP POST and a client token (parameter, or header for XMLHttpRequest
     * calls) equal to the session's token.
     */
    @Before("execution(public * org.apache.struts.actions.DispatchAction+.*(..)) && @annotation(CSRFProtect)" +
            "&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
    public void adviseActionMethod(HttpServletRequest request) throws AuthorizationException {

        String method = request.getParameter("method");

        HttpSession session = request.getSession(false);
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
     * The AspectJ advice method that intercepts any Spring MVC processing upon methods annotated with CSRFProtect
     * annotation. It requires an HTTP POST and confirms that the token value stored in the session's CSRF_TOKEN
     * attribute matches the value conveyed within the request via the __sfmrt parameter (or header for
     * XMLHttpRequest calls).
     *
     * @param request - The intercepted request.
     * @param response - The intercepted response.
     * @throws AuthorizationException Thrown if the request is not a POST or the token values do not match exactly.
     */
    @Before("(execution(public * com.ralnoro.finserv.creditfraud.fcm.web.controller..*.*(..) ) || execution(public * com.ralnoro.finserv.creditfraud.rules.web.controller..*.*(..) ) ) && @annotation(CSRFProtect) && args(..,request,response)")
    public void adviseSpringMVCActionMethod(HttpServletRequest request, HttpServletResponse response)
            throws AuthorizationException, UnsupportedEncodingException {
        String method = request.getParameter("method");

        HttpSession session = request.getSession(false);
        if (session == null) {
            throw new IllegalStateException(resourceBundleUtil.getString("creditfraud.csrf.aspect.usage.error.txt", request.getLocales()));
            }
        this.enforceHttpPost(request, session);

        String sessionToken = (String) session.getAttribute(SESSION_TOKEN);
        String clientToken = request.getParameter(CLIENT_TOKEN_NAME);
        if (clientToken == null && "XMLHttpRequest".equals(request.getHeader("x-requested-with"))) {
            clientToken = request.getHeader(CLIENT_TOKEN_NAME);
        }

        if (!sessionToken.equals(clientToken)) {
            // Indicate whether a null client token was the cause.
            if (clientToken == null) {
                log.debug("Client token was not passed in request");
        }

            log.error("CSRF client token did not match session token");
            log.error("Request URI:  " + request.getRequestURI() + ", method=" + method);
            throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.attack.detected.txt"));
        } else {
            log.debug("CSRF client token is valid");
        }
    }

    /**
        * The AspectJ advice method that intercepts any REST processing upon methods annotated with CSRFProtect
        * annotation. It requires POST, PUT or DELETE and confirms that the token value stored in the session's
        * CSRF_TOKEN attribute matches the value conveyed within the request via the __sfmrt parameter or header.
        *
        * @param request - The intercepted request.
        * @throws AuthorizationException Thrown if the request method is not allowed or the token values do not match
        * exactly.
        */
       @Before("execution(public * com.ralnoro.finserv.rest.controller.RestController+.*(..)) && @annotation(CSRFProtect) && args(*, *, request,..)")
       public void adviseRestMethod(HttpServletRequest request)
            throws AuthorizationException, UnsupportedEncodingException {
        String method = request.getMethod();

        HttpSession session = request.getSession(false);
        if (session == null) {

            ConfigurationService _configService = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
    		String jaasLoginContextName = _configService.getSystemPropertyValue("automation_jaas_login_context_name");
    		if (jaasLoginContextName.equals(JAAS_LOGIN_CONTEXT_NAME)) {
	            // Automation endpoints without a session are let through
    			return;
    		}
            throw new IllegalStateException(resourceBundleUtil.getString("creditfraud.csrf.aspect.usage.error.txt", request.getLocales()));
        }

        this.enforceHttpPostPutDELETE(request, session);

        String sessionToken = (String) session.getAttribute(SESSION_TOKEN);


        String clientToken = request.getParameter(CLIENT_TOKEN_NAME);
        if (clientToken == null) {
            clientToken = request.getHeader(CLIENT_TOKEN_NAME);
        }

        if (!sessionToken.equals(clientToken)) {
            // Indicate whether a null client token was the cause.
            if (clientToken == null) {
                log.debug("Client token was not passed in request");
            }

            log.error("CSRF client token did not match session token");
            log.error("Request URI:  " + request.getRequestURI() + ", method=" + method);
            throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.attack.detected.txt"));
        } else {
            log.debug("CSRF client token is valid");
        }
    }
    
    /* Helper method for adviseRestMethod that converts its failures into a RestException.
     * 
     * @param request - HttpServletRequest instance to validate.
     * @throws RestException
     */
    public void adviseRestMethodHelper(HttpServletRequest request) throws RestException {
      try {
         adviseRestMethod(request);
      } catch (AuthorizationException e) {
         com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1, e.getLocalizedMessage(request.getLocale()));
         throw new RestException(err);
      } catch (UnsupportedEncodingException e) {
         com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3, e.getMessage());
         throw new RestException(err);
      }
   }
    
    /**
     * The AspectJ "AfterReturning" advice method that intercepts the login method of AuthenticationHttpFilter. Upon
     * successful login this method adds a new CSRF_TOKEN value to the session.
     *
     * @param request The HttpServletRequest instance that the login method of AuthenticationHttpFilter operates upon.
     * @param response The HttpServletResponse instance that the login method of AuthenticationHttpFilter operates
     * upon.
     */
    @AfterReturning("execution(private void com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter.login(..))"
        + "&& args(..,request, response)")
    public void addCSRFTokenToSession(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            log.debug("Adding CSRF token to session");
            String tokenValue = this.createNewToken();
            session.setAttribute(SESSION_TOKEN, tokenValue);
        }

        return;
    }

    /**
     * The AspectJ "Before" advice method that intercepts the logOut method of AuthenticationHttpFilter. This method
     * removes the CSRF_TOKEN value from the current session.
     *
     * @param request The HttpServletRequest instance that the logOut method of AuthenticationHttpFilter operates upon.
     * @param response The HttpServletResponse instance that the logOut method of AuthenticationHttpFilter operates
     * upon.
     */
    @Before("execution(private void com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpFilter.logOut(..))"
        + "&& args(request, response)")
    public void removeCSRFTokenFromSession(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            log.debug("Removing CSRF token from session");
            session.removeAttribute(SESSION_TOKEN);
        }

        return;
    }

    /**
     * Validation of the CSRF token for XMLHttpRequest calls.
    * 
    * GET requests are not checked. For XMLHttpRequest calls it confirms that the token value stored in the session's
    * CSRF_TOKEN attribute matches the value conveyed within the request via the __sfmrt header.
    *
     * @param request The HttpServletRequest instance.
    * @throws AuthorizationException Thrown if the session token is empty or the token values do not match exactly.
     * 
    */
    public static void validate (HttpServletRequest request) throws AuthorizationException {
    	
    	// GET requests are not checked
	if ("GET".equals(request.getMethod())) {
		return;
	} else if ("XMLHttpRequest".equals(request.getHeader("x-requested-with")) ) {
		String clientToken = request.getHeader(CLIENT_TOKEN_NAME);
		HttpSession session = request.getSession(false); 
		String sessionToken = (String) session.getAttribute(CSRFProtectionAspect.SESSION_TOKEN);
		if ( StringUtil.isEmpty(sessionToken) || !sessionToken.equals(clientToken)) {
			// Indicate whether a null client token was the cause.
			if (clientToken == null) {
				log.debug("Client token was not passed in request");
			}
			log.error("CSRF client token did not match session token");
			log.error("Rest Request URI:  " + request.getRequestURI() + ", method=" + request.getMethod() );
			throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.attack.detected.txt"));
		}
	}
    }

    /**
     * The private method called via the addCSRFTokenToSession advice method. The method creates a new
     * and random CSRF token string value.
     *
     * @return The newly generated CSRF token string value.
     */
    private String createNewToken() {
        log.debug("Creating new CSRF token");
        byte[] token = new byte[32];
        this._tokenGenerator.nextBytes(token);

        return new String(Hex.encodeHex(token));
    }

    /**
     * The private method called via the adviseSpringMVCActionMethod AspectJ advice method. The method ensures that the
     * HTTP Request Method value is equal to "POST".
     *
     * @throws AuthorizationException Thrown if the request HTTP Request Method is not equal to "POST".
     */
    private void enforceHttpPost(HttpServletRequest request, HttpSession session)
        throws AuthorizationException {
        if (!"POST".equals(request.getMethod())) {
            log.error("HTTP Post is required for request. The current request method is " + request.getMethod());
            log.error("Request URI:  " + request.getRequestURI() + ", method=" + request.getParameter("method"));
            throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.post.required.txt"));
        }
    }

     /**
      * The private method called via the adviseRestMethod AspectJ advice method. The method ensures that the
      * HTTP Request Method value is equal to "POST" or "PUT" or "DELETE".
      *
      * @throws AuthorizationException Thrown if the request HTTP Request Method is not "POST", "PUT" or "DELETE".
     * @throws UnsupportedEncodingException 
      */
     private void enforceHttpPostPutDELETE(HttpServletRequest request, HttpSession session)
             throws AuthorizationException, UnsupportedEncodingException {
         String method = request.getMethod();

         if (!("POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method))) {
             log.error("HTTP Post/PUT/DELETE are required for request. The current request method is "
                 + method);
             log.error("Request URI:  " + request.getRequestURI() + ", method=" + request.getParameter("method"));
             throw new AuthorizationException(new ResourceEntry("creditfraud.csrf.post.put.delete.required.txt"));
         }
     }

}

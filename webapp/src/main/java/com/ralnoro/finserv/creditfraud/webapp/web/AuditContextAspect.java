/*
 * Fills the Log4j ThreadContext with audit fields before audited Spring MVC controller methods and
 * Struts dispatch methods, then clears it after them. The fields are the action, the request
 * parameters as JSON, the remote address, the user ID and the username. One shared instance holds
 * the authorization manager, which is fetched from the app registry when it is built. Each before
 * advice must pair with its after advice on the same thread: @After also runs when the method
 * throws, so the context does not carry over to the next request served by a pooled thread.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class AuditContextAspect {
	
	final private static Logger log = LogManager.getLogger(AuditContextAspect.class);

	/**
	 * Set from the registry bean "authorizationManager"; after destroy() nulls it, the identity
	 * keys are no longer set and an error is logged instead.
	 */
	private AuthorizationManager _authorizationManager = null;

	private static AuditContextAspect _instance;

	/** The one instance of this aspect, made on first use (the registry is up by then): the woven advice and the callers share it. */
	public static synchronized AuditContextAspect aspectOf() {
		if (_instance == null) {
			_instance = new AuditContextAspect();
		}
		return _instance;
	}
	
	public void destroy() {
		_authorizationManager = null;		
	}
	
	/**
	 * Needs the app registry to be running, since the bean lookup happens here.
	 */
	public AuditContextAspect() {
		_authorizationManager = (AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
	}

	/**
	 * Matches public methods in either controller package that carry Audit (bound as audit) and
	 * whose last two arguments are the request and the response.
	 */
	@Before("(execution(public * com.ralnoro.finserv.creditfraud.fcm.web.controller..*.*(..) ) || execution(public * com.ralnoro.finserv.creditfraud.rules.web.controller..*.*(..) ) ) && @annotation(audit) && args(..,request,response)")
	public void addAuditContextSpringMVC(HttpServletRequest request, HttpServletResponse response, Audit audit) {
		log.debug("addAuditContext - " + request.getServletPath());
		if (audit.action() != null) 
			ThreadContext.put("action", audit.action());
		// Only GET and POST requests get a "params" key; other methods leave it unset.
		if ("POST".equals(request.getMethod()) || "GET".equals(request.getMethod())) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				// The parameter map is serialized as arrays, so ?a=1&a=2 becomes {"a":["1","2"]}.
				mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
				ThreadContext.put("params", mapper.writeValueAsString(request.getParameterMap()));
			} catch (Exception e) {
				// A serialization failure is only printed, and the identity keys are still
				// attempted.
				e.printStackTrace();
			}
		}
		// Keys put before a failure stay in place; if getUserID() throws, ipAddress is set but
		// userID and username are not, and the audited method still runs.
		try {
			ThreadContext.put("ipAddress", request.getRemoteAddr());
			ThreadContext.put("userID", _authorizationManager.getUserID().toString());
			ThreadContext.put("username", _authorizationManager.getUsername());
		} catch(Throwable t) {
			log.error("Add MDC failed: ", t);
		}
	
	}
	
	/** Before an audited Struts action method (some actions also call it themselves). */
	@Before("execution(public * org.apache.struts.actions.DispatchAction+.*(..)) && @annotation(audit)" +
		"&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
	public void addAuditContext(HttpServletRequest request, Audit audit) {
		// Same steps as the Spring MVC advice, but the request is the third argument, after the
		// mapping and the form.
		log.debug("addAuditContext - " + request.getServletPath());
		if (audit.action() != null) 
			ThreadContext.put("action", audit.action());
		if ("POST".equals(request.getMethod()) || "GET".equals(request.getMethod())) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
				ThreadContext.put("params", mapper.writeValueAsString(request.getParameterMap()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			ThreadContext.put("ipAddress", request.getRemoteAddr());
			ThreadContext.put("userID", _authorizationManager.getUserID().toString());
			ThreadContext.put("username", _authorizationManager.getUsername());
		} catch(Throwable t) {
			log.error("Add MDC failed: ", t);
		}
	}

	/** After an audited Struts action method (some actions also call it themselves). */
	@After("execution(public * org.apache.struts.actions.DispatchAction+.*(..)) && @annotation(Audit)" +
		"&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
	public void clearAuditContext(HttpServletRequest request) {
		log.debug("clearAuditContext - " + request.getServletPath());
		// clearMap removes every key on this thread, including keys set by other code.
		ThreadContext.clearMap();
	}

	@After("(execution(public * com.ralnoro.finserv.creditfraud.fcm.web.controller..*.*(..) ) || execution(public * com.ralnoro.finserv.creditfraud.rules.web.controller..*.*(..) ) ) && @annotation(Audit) && args(..,request,response)")
	public void clearAuditContextSpringMVC(HttpServletRequest request, HttpServletResponse response) {
		log.debug("clearAuditContext - " + request.getServletPath());
		ThreadContext.clearMap();
	}

}

/*
 * Fills Log4j's per-thread ThreadContext map with audit details (action, request parameters,
 * client IP, user ID and user name) before a Struts DispatchAction method annotated with Audit
 * runs, and clears the whole map after it ends. The map is bound to the thread and servlet threads
 * are reused, so the After advice is what keeps one request's values out of the next request
 * handled on that thread.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.ThreadContext;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.codehaus.jackson.map.ObjectMapper;

@Aspect
public class AuditContextAspect {
	
	private static final Log log = LogFactory.getLog(AuditContextAspect.class);
	/**
	 * Looked up once in the constructor; after destroy the user lookups below fail inside their
	 * catch block and are only logged.
	 */
	private AuthorizationManager _authorizationManager = null;

	public void destroy() {
		_authorizationManager = null;
	}

	public AuditContextAspect() {
		_authorizationManager = (AuthorizationManager) AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager");
	}
	
	/**
	 * Matches only when the first two parameters are ActionMapping and ActionForm; the third is
	 * bound as request and the annotation as audit.
	 */
	@Before("execution(public * org.apache.struts.actions.DispatchAction+.*(..)) && @annotation(audit)" + 
		"&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
	public void addAuditContext(HttpServletRequest request, Audit audit) {
		log.debug("addAuditContext - " + request.getServletPath());
		if(audit.action() != null){
			ThreadContext.put("action", audit.action());
		}
		if("POST".equals(request.getMethod()) || "GET".equals(request.getMethod())){
			try{
				ObjectMapper mapper = new ObjectMapper();
				// The parameter map is written as JSON, so ?id=7 becomes {"id":["7"]}; if
				// serialization fails the params key is left unset.
				ThreadContext.put("params", mapper.writeValueAsString(request.getParameterMap()));
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		// Catching Throwable means any failure here, including a null user ID, is logged and the
		// advised method still runs.
		try {
			ThreadContext.put("ipAddress", request.getRemoteAddr());
			ThreadContext.put("userID", _authorizationManager.getUserID().toString());
			ThreadContext.put("username", _authorizationManager.getUsername());
		} catch (Throwable e) {
			log.error("Add MDC failed: ", e);
		}
	}
	
	/**
	 * After advice runs whether the method returns or throws; clearMap removes every key on the
	 * thread, not only the ones added above.
	 */
	@After("execution(public * org.apache.struts.actions.DispatchAction+.*(..)) && @annotation(Audit)" + 
		"&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
	public void clearAuditContext(HttpServletRequest request) {
		log.debug("clearAuditContext - " + request.getServletPath());
		ThreadContext.clearMap();
	}

}

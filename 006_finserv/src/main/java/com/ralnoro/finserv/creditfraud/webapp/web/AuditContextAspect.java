/*
 * Adds audit values to the Log4j ThreadContext around Struts DispatchAction public methods
 * annotated with Audit whose first three arguments are an ActionMapping, an ActionForm and an
 * HttpServletRequest. The before advice fills the per-thread map, and the after advice empties it,
 * so entries live only for the span of one audited call on that thread.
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
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Adds context to the audit log's MDC for audited requests.
 * addAuditContext runs as before advice and stores the following values to the MDC:
 *  action:audit.action()
 *  params:request.getParameterMap()
 *  ipAddress:request.getRemoteAddr
 *  userID:_authorizationManager.getUserID()
 *  username:_authorizationManager.getUsername() 
 * clearAuditContext clears the MDC afterwards.
 */
@Aspect
public class AuditContextAspect 
{ 
	private static final Log log = LogFactory.getLog(AuditContextAspect.class);
	private AuthorizationManager _authorizationManager = null;

	/**
	 * When manager change its scope to singleton, make sure clean resources like caches!
	 */
	public void destroy()
	{
		_authorizationManager = null;
	}


	public AuditContextAspect()
	{
		// The authorization manager is looked up once, when the aspect is built. After destroy
		// nulls it, the user lookups in addAuditContext throw, and that error is only logged.
		_authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
	
	}

	/**
	 * The pointcut binds the annotation to audit and the third argument to request. Calls with
	 * other argument shapes are not advised.
	 */
	@Before( "execution(public * org.apache.struts.actions.DispatchAction+.*(..)) " +
			 "&& @annotation(audit)" +
			 "&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
	public void addAuditContext(HttpServletRequest request, Audit audit)
	{
		log.debug("addAuditContext - " + request.getServletPath());
		if (audit.action() != null)
		{
			ThreadContext.put("action", audit.action());
		}

		// Parameters are recorded only for POST and GET requests, so for other methods the params
		// key is absent.
		if("POST".equals(request.getMethod()) || "GET".equals(request.getMethod()))
		{
			try
			{
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
				// The parameter map is written as JSON, for example {"method":["save"]}. With
				// FAIL_ON_EMPTY_BEANS off, values that have no properties do not cause a
				// serialization failure. Any failure here only prints a stack trace.
				ThreadContext.put("params", mapper.writeValueAsString(request.getParameterMap()));
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}

		}
		
		try
		{
			ThreadContext.put("ipAddress", request.getRemoteAddr());
			// ipAddress is stored first, so if getUserID returns null and toString throws, the IP
			// stays in the map while userID and username are left out.
			ThreadContext.put("userID", _authorizationManager.getUserID().toString());
			ThreadContext.put("username", _authorizationManager.getUsername());
		}
		catch(Throwable e)
		{
			// make sure the exception is consumed!
			log.error("Add MDC failed: ", e);
		}

	}


	@After( "execution(public * org.apache.struts.actions.DispatchAction+.*(..)) " +
			"&& @annotation(Audit)" +
			"&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)" )
	public void clearAuditContext(HttpServletRequest request)
	{
		log.debug("clearAuditContext - " + request.getServletPath());
		// @After advice runs whether the action returns or throws. clearMap removes every
		// ThreadContext entry on this thread, not only the audit keys.
		ThreadContext.clearMap();
	}

	
}

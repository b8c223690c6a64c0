package com.ralnoro.finserv.creditfraud.common.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.security.AuthorizationManager;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AuditContextAspect class sets the MDC context for our audit reports.  It applies to
 * DispatchAction methods carrying the custom @Audit annotation: before the method runs the
 * audit action, the request parameters (as JSON), the IP address and the current user are
 * written to MDC, and after the method the MDC context is cleared again.
 */
@Aspect
public class AuditContextAspect {

    private static final Log log = LogFactory.getLog(AuditContextAspect.class);

    private AuthorizationManager _authorizationManager = null;

    public void destroy() {
        _authorizationManager = null;
    }

    /**
     * The authorization manager is looked up once, when the aspect is created, so the registry
     * must already be up.
     */
    public AuditContextAspect () {
        _authorizationManager = (AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
    }

    /**
     * Matches only when the third argument is the request, which is bound so its parameters and
     * address can be read.
     */
    @Before ("execution(public * org.apache.struts.actions.DispatchAction+.*(..)) && @annotation(audit)" +
    		"&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
    public void addAuditContext(HttpServletRequest request, Audit audit) {
        log.debug ("addAuditContext - " + request.getServletPath());

        if (audit.action() != null) {

            // Add the action (custom audit field)
            MDC.put ("action", audit.action());
        }

        // If POST or GET, add the request parameters to the MDC context
        if ("POST".equals(request.getMethod()) || "GET".equals(request.getMethod())) {

            // Create JSON object with params
            JSONObject obj   = new JSONObject();
            Enumeration       enumerator  = request.getParameterNames();

            while (enumerator.hasMoreElements()) {

                String paramName    = (String)enumerator.nextElement();

                // Skip parameters that have a prefix of '_' (like _target#)
                if (paramName.startsWith("_")) continue;

                List<String> paramValues = Arrays.asList(request.getParameterValues(paramName));
                try {
                    // Only the first value of a multi-valued parameter is recorded.
                    obj.put(paramName, paramValues.get(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Requests using other methods get no "params" entry.
            MDC.put("params", obj.toString());
        }

        // A lookup failure is logged and the action still runs. Entries put before the failure,
        // such as the IP address, remain.
        try {
            MDC.put("ipAddress", request.getRemoteAddr());
            MDC.put("userID", _authorizationManager.getUserID().toString());
            MDC.put("username", _authorizationManager.getUsername());
        } catch (Throwable t) {
            log.error("Add MDC failed: ", t);
        }
    }

    /**
     * Runs after both normal and exceptional return, so a pooled request thread does not carry
     * audit values into a later request.
     */
    @After ("execution(public * org.apache.struts.actions.DispatchAction+.*(..)) && @annotation(Audit)" +
    	"&& args(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,request,..)")
    public void clearAuditContext(HttpServletRequest request) {
        log.debug ("clearAuditContext - " + request.getServletPath());
        // Clear the MDC context, if it exists
        if (MDC.getContext() != null && !MDC.getContext().isEmpty()) {
        	try {
                // This empties the whole MDC map of the thread, including keys that other code put
                // there.
                MDC.getContext().entrySet().clear();
                log.debug ("Clear MDC - " + MDC.getContext().isEmpty());
        	} catch (Throwable t) {
        	    log.error("Clear MDC failed: ", t);
        	}
        }
    }
}

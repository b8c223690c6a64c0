package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

/**
 * Initialize the rule test server when the application starts and destroy it when
 * the application stops.
 */
public class RuleApplicationPlugin implements PlugIn {

	protected final Log log = LogFactory.getLog(getClass().getName());
    public void init(ActionServlet servlet, ModuleConfig applicationConfig) throws ServletException {
		if (log.isDebugEnabled()) {
			log.debug("Entering init");
		}
        // Use the last segment of the application's context path as a unique
        // name for the application.
        try {
            String contextPath = "/unknown";
            try {
                // The last path segment names the application: a resource path ending in
                // "/webapps/fraud/" gives "/fraud", because split drops the trailing empty string.
                String[] path = servlet.getServletContext().getResource("/").getPath().split("/");
                contextPath = "/" + path[path.length-1];
            } catch (Throwable th) {
                // The fallback also covers getResource returning null, since the chained call then
                // throws.
                contextPath = "/unknown";
                log.error("Unable to determine context path for IOM monitor initialization");
                th.printStackTrace();
            }
            // Get a server interface.
            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl("");
            // Initialize the server
            sasServer.init(contextPath);
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
    }

	/*
	 * Destroy the rule test server.
	 * @see org.apache.struts.action.PlugIn#destroy()
	 */
    public void destroy() {
		if (log.isDebugEnabled()) {
			log.debug("Entering destroy");
		}
        try {
            // Get a server interface.
            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl("");
            // Destroy the server
            sasServer.destroy(true);
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
    }
}

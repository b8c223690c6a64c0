/*
 * On startup it takes the last segment of the web app's root resource path as the context path and
 * passes it to init on a new RuleTestRaptorImpl. On shutdown it calls destroy(true) on another new
 * instance. Every Throwable is caught and printed, so neither method fails startup or shutdown.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleApplicationPlugin {

	/* **************************************************
	 * Instance Variables
	 * ************************************************** */

	protected final Logger log = LogManager.getLogger(getClass().getName());

	/* **************************************************
	 * Public Methods
	 * ************************************************** */

	public void init(ServletContext servletContext) throws ServletException {

		if (log.isDebugEnabled()) {
			log.debug("Entering init");
		}

		try {

			String contextPath = "/unknown";
			try {
				// Example: a root path "/opt/apps/fraud/" splits into segments ending with
				// "fraud", because split drops trailing empty strings, giving "/fraud"; a null
				// resource or an empty split falls back to "/unknown".
				String[] path = servletContext.getResource("/").getPath().split("/");
				contextPath = "/" + path[path.length - 1];
			} catch (Throwable th)  {
				contextPath = "/unknown";
				log.error("Unable to determine context path for IOM monitor initialization");
				th.printStackTrace();
			}

			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl("");
			sasServer.init(contextPath);

		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}

	}



	public void destroy() {

		if (log.isDebugEnabled()) {
			log.debug("Entering destroy");
		}

		try {
			// A new instance is built here, so nothing is carried over from the instance created
			// in init.
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl("");
			sasServer.destroy(true);

		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}



	}

}

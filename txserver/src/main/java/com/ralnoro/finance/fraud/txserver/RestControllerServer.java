/*
 * Spring component that starts an embedded Jetty server on demand. startUp builds a web
 * application context whose parent is the context given through setApplicationContext, so
 * controllers found in the controllers package can use the parent's beans. A DispatcherServlet
 * over that context serves every path. startUp and stop are synchronized and guarded by the server
 * field, so repeated calls do nothing.
 */
package com.ralnoro.finance.fraud.txserver;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Hosts the REST controllers of {@code txserver.controllers} (/ping, /config, /transactions/...):
 * a Spring DispatcherServlet whose web context scans that package, child of the server's
 * context, in an embedded Jetty on the web server port of the configuration.
 */
@Component
public class RestControllerServer implements ApplicationContextAware {

	private static final Logger log = LogManager.getLogger(RestControllerServer.class);

	private final ApplicationConfig.PortSection config;
	/**
	 * Set by Spring before startUp, which uses it as the parent of the web context.
	 */
	private ApplicationContext parent;
	private Server server;

	public RestControllerServer(ApplicationConfig applicationConfig) {
		this.config = applicationConfig.getWebServer();
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		this.parent = ctx;
	}

	public boolean isEnabled() {
		// A disabled flag and a port of zero or less each count as disabled.
		return config.getIsEnabled() && config.getPort() > 0;
	}

	/**
	 * Starts Jetty and returns once the port is bound.
	 */
	public synchronized void startUp() throws Exception {
		if (server != null) {
			return;
		}
		AnnotationConfigWebApplicationContext web = new AnnotationConfigWebApplicationContext();
		web.setParent(parent);
		web.register(RestControllerWebConfig.class);
		// Resolves to com.ralnoro.finance.fraud.txserver.controllers, the package beneath this
		// class.
		web.scan(getClass().getPackage().getName() + ".controllers");

		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/");
		handler.addServlet(new ServletHolder("tas-rest", new DispatcherServlet(web)), "/*");

		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		connector.setHost(config.getHost());
		connector.setPort(config.getPort());
		s.addConnector(connector);
		s.setHandler(handler);
		s.start();
		// Assigned only after start succeeds, so a failed start leaves server null and a later
		// call tries again.
		server = s;
		log.info("REST controllers listening on " + config.getHost() + ":" + connector.getLocalPort());
	}

	public int getLocalPort() {
		// Returns -1 until started. Otherwise it reads the single connector added in startUp,
		// which reports the port actually bound.
		return (server == null) ? -1 : ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public synchronized void stop() {
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
				log.warn(e.getLocalizedMessage());
			}
			// Reset even when stop failed, so startUp can build a new server.
			server = null;
		}
	}
}

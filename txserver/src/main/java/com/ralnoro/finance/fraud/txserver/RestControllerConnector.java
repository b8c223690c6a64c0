/*
 * Connector of type NETTY_REST_MODULE whose run step fetches the RestControllerServer bean and
 * starts it only when that server reports itself enabled. It logs either outcome.
 */
package com.ralnoro.finance.fraud.txserver;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connector that starts the REST controllers ({@link RestControllerServer}) when a web port is
 * set.
 */
public class RestControllerConnector extends AbstractConnector {

	private static final Logger logger = LogManager.getLogger(RestControllerConnector.class);

	public RestControllerConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {
		super(init, allConnectorsRunning, actions);
	}

	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.NETTY_REST_MODULE;
	}

	@Override
	protected void runConnector() throws Exception {
		RestControllerServer server = getInit().getBean(RestControllerServer.class);
		// isEnabled needs both the enabled flag and a positive web port, so a port of 0 lands in
		// the disabled branch.
		if (server.isEnabled()) {
			// startUp returns once Jetty is listening, so the log below follows a bound port; a
			// startup failure propagates out of runConnector before it.
			server.startUp();
			logger.info("Started [REST-CONTROLLERS] Connector...(bundle:" + super.isAllConnectorsRunning() + ")");
		} else {
			logger.info("[REST-CONTROLLERS] Connector is DISABLED (no web port)");
		}
	}
}

/*
 * Defines the connector of type CORE. When run, it builds a CoreServer from the inherited
 * initializer, bundle flag and actions, and starts it only if the local Elasticsearch
 * configuration enables it. Otherwise it just logs that it is disabled.
 */
package com.ralnoro.finance.fraud.analysis.core.es;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CoreConnector extends AbstractConnector {
	
	private static final Logger logger = LogManager.getLogger(CoreConnector.class);
	
	public CoreConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) 
	{
		super(init, allConnectorsRunning, actions);
	}

	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.CORE;
	}
	
	@Override
	protected void runConnector() throws Exception {
		logger.info("Starting [CORE] Connector...");
		// Constructing the server already creates and starts the embedded node when it is enabled.
		// startUp then prepares the data path and starts each index server.
		CoreServer server = new CoreServer(getInit(), super.isAllConnectorsRunning(), getActions());
		if(server.isEnabled()) {
			server.startUp();
			logger.info("Started [CORE] Connector...(bundle:"+super.isAllConnectorsRunning()+")");
		} else {
			logger.info("[CORE] Connector is DISABLED (possibly multiple connectors running)");
		}
		
	}

	@Override
	public void runNow() {
		// Delegates straight to the inherited run.
		super.run();
	}

}

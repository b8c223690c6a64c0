/*
 * Starts the Lucene index server as a connector of type LUCENE_CLIENT, but only when the server's
 * enabled flag matches whether all connectors run as a bundle; otherwise it only logs that it is
 * disabled. runNow runs the inherited run synchronously.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Lucene client application. 
 * 
 *
 */
public class LuceneConnector extends AbstractConnector {
	private static final Logger logger = LogManager.getLogger(LuceneConnector.class);

	public LuceneConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {
		super(init, allConnectorsRunning, actions);
	}

	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.LUCENE_CLIENT;
	}

	@Override
	protected void runConnector() throws Exception {
		logger.info("Starting [GUIDED_RULE] Connector");
		LuceneIndexServer server = new LuceneIndexServer(super.getInit(), super.getActions());		
		// Starts when both flags agree: enabled within the bundle, or disabled when running alone;
		// enabled but alone, or disabled within the bundle, skips startup.
		if ((server.isEnabled() && super.isAllConnectorsRunning()) || (!server.isEnabled() && !super.isAllConnectorsRunning())) {
			server.startUp();
			logger.info("Started [GUIDED_RULE] Connector...(bundle:" + super.isAllConnectorsRunning() + ")");
		} else {
			logger.info("[GUIDED_RULE] Connector is DISABLED (possibly multiple connectors running)");
		}
	}
	
	@Override
	public void runNow() {
		super.run();
	}	
}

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
public class CliLuceneConnector extends AbstractConnector {
	private static final Logger logger = LogManager.getLogger(CliLuceneConnector.class);

	public CliLuceneConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {
		super(init, allConnectorsRunning, actions);
	}

	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.LUCENE_CLIENT;
	}

	@Override
	protected void runConnector() throws Exception {
		logger.info("Starting CLI Luc. Connector...");
		// startUp stays in the console loop until "exit" is entered, so the next log line is
		// written only after the session ends.
		com.ralnoro.finance.fraud.analysis.grules.CliTAServer tas = new com.ralnoro.finance.fraud.analysis.grules.CliTAServer(super.getInit(), super.getActions());
		tas.startUp();
		logger.info("Started CLI Luc. Connector...");		
		// "exit" ends the process: the index pools and the context's scheduler are not daemon
		// threads, and the servers' shutdown hooks run only on exit.
		System.exit(0);
	}
	
	@Override
	public void runNow() {
		super.run();
	}	
}

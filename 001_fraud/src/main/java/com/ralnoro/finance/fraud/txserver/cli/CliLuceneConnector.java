/*
 * Connector of the Lucene client type. When run, it builds a CliTAServer carrying the bundled flag
 * and calls its startUp, which runs the base server startup and then blocks in the interactive
 * prompt loop until "exit". Because of that, the "Started" message is logged only after the prompt
 * ends. runNow hands control to the inherited run().
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;

import org.apache.log4j.Logger;

public class CliLuceneConnector extends AbstractConnector {

	private static final Logger logger = Logger.getLogger(CliLuceneConnector.class);
	public CliLuceneConnector(ApplicationInitializer init, boolean allConnectorsRunning) {
		super(init, allConnectorsRunning);
	}

	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.LUCENE_CLIENT;
	}

	@Override
	protected void runConnector() throws Exception {

		logger.info("Starting CLI Luc. Connector...");
		CliTAServer tas = new CliTAServer(getInit(), super.isAllConnectorsRunning());
		tas.startUp();
		logger.info("Started CLI Luc. Connector...");
	}

	@Override
	public void runNow() {
		super.run();

	}

}

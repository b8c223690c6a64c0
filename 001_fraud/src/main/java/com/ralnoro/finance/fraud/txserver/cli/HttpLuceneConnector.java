/*
 * Connector of the Lucene client type that runs an HttpTAServer on a configured port. The port
 * string is parsed to an Integer in the constructor, so non-numeric text throws
 * NumberFormatException before any server exists.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;

import org.apache.log4j.Logger;

public class HttpLuceneConnector extends AbstractConnector {

	private static final Logger logger = Logger.getLogger(HttpLuceneConnector.class);
	private final Integer portValue;
	
	public HttpLuceneConnector(ApplicationInitializer init, boolean allConnectorsRunning, String portValue) {
		super(init, allConnectorsRunning);
		this.portValue = Integer.valueOf(String.valueOf(portValue));
	}

	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.LUCENE_CLIENT;
	}

	@Override
	protected void runConnector() throws Exception {

		// Ports of 0 or less are logged as "-".
		logger.info("Starting Http Luc. Connector...on Port " + (portValue > 0 ? portValue : "-"));
		HttpTAServer server = new HttpTAServer(getInit(), portValue, super.isAllConnectorsRunning());
		
		// The server starts only when its enabled flag for this connector type matches bundled
		// mode: enabled while bundled, or disabled while not bundled. TAServerMain creates this
		// connector only under "-start", which is bundled, so there it starts only when enabled.
		if( (server.isEnabled(getConnectorType()) && super.isAllConnectorsRunning()) || 
				(!server.isEnabled(getConnectorType()) && !super.isAllConnectorsRunning()) ) {
			logger.info("Started Luc. Connector...(bundle:" + super.isAllConnectorsRunning() + ")");
			server.startUp();
		} else {
			logger.info("Luc. Connector is DISABLED (possibly multiple connectors running)");
		}
	}

	@Override
	public void runNow() {
		super.run();

	}

}

/*
 * Connector for the feature generation server. On each run it builds a fresh server and starts it
 * when the server's enabled flag agrees with the bundle flag. When the flags differ it only logs
 * that the connector is disabled. runNow runs the inherited run method directly.
 */
package com.ralnoro.finance.fraud.analysis.features;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Spring Connector for Ingesting and Aggregating Features & Scores into ES
 * (ModelServer)
 *
 */
public class FGAConnector extends AbstractConnector {
    private static final Logger logger = LogManager.getLogger(FGAConnector.class);

    public FGAConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {
        super(init, allConnectorsRunning, actions);
    }

    @Override
    public ConnectorType getConnectorType() {
        return ConnectorType.FGR_NATIVE_ES_CLIENT;
    }

    @Override
    protected void runConnector() throws Exception {
        logger.info("Starting [Feature Generation Rules Engine] Connector...");
        // The server's constructor registers a shutdown hook. Each run therefore adds a hook for
        // its own server instance.
        FGAServer server = new FGAServer(getInit(), getActions());
        // start up when the enabled flag agrees with whether all connectors
        // of the bundle are running
        if ((server.isEnabled() && super.isAllConnectorsRunning())
                || (!server.isEnabled() && !super.isAllConnectorsRunning())) {
            // Starting happens on the calling thread. The server itself launches the indexing
            // thread from within startUp.
            server.startUp();
            logger.info("Started [Feature Generation Rules Engine] Connector...(bundle:"
                    + super.isAllConnectorsRunning() + ")");
        } else {
            // Reached when exactly one flag is true. For example, the server is disabled while the
            // whole bundle is running.
            logger.info("[FGR Engine] Connector is DISABLED " + "(possibly multiple connectors running)");
        }
    }

    @Override
    public void runNow() {
        // Calls the inherited run on the calling thread, so a run can be triggered on demand
        // instead of waiting for a schedule.
        super.run();
    }
}

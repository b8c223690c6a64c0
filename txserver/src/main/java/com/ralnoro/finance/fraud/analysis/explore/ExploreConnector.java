/*
 * Connector that starts the explore server when its run is triggered. runConnector builds a fresh
 * server on each run and compares the server's enabled flag with the bundle flag given at
 * construction. It starts the server when the two agree and otherwise only logs that the connector
 * is disabled.
 */
package com.ralnoro.finance.fraud.analysis.explore;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Explore Spring Connector Server
 *
 */
public class ExploreConnector extends AbstractConnector {

    private static final Logger log = LogManager.getLogger(ExploreConnector.class);

    public ExploreConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {
        super(init, allConnectorsRunning, actions);
    }

    @Override
    public ConnectorType getConnectorType() {
        return ConnectorType.EXPLORE;
    }

    @Override
    protected void runConnector() throws Exception {
        log.info("Starting [EXPLORER] Connector...");
        // A new server is built on every run, so it reads the current explore configuration each
        // time.
        ExploreServer server = new ExploreServer(getInit(), getActions());
        // start up when the enabled flag agrees with whether all connectors of the bundle are running
        if ((server.isEnabled() && super.isAllConnectorsRunning()) || (!server.isEnabled() && !super.isAllConnectorsRunning())) {
            // For example, enabled with all connectors running starts the server, and so does
            // disabled with only this connector running.
            server.startUp();
            log.info("Started [EXPLORER] Connector...(bundle:" + isAllConnectorsRunning() + ")");
        }
        else {
            // Reached when exactly one flag is true. For example, the server is enabled but the
            // bundle is not all running.
            log.info("[EXPLORER] Connector is DISABLED " + "(possibly multiple connectors running)");
        }
    }
}

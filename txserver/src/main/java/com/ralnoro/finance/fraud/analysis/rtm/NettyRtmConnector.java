/*
 * Runs the realtime Netty server as one of the application's connectors. When the connector is
 * run, it builds a NettyRtmServer from the initializer and the action list held by the base class.
 * It then starts that server only if the server reports itself enabled, and logs either the start
 * or that the connector is disabled.
 */
package com.ralnoro.finance.fraud.analysis.rtm;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connector to the RtmServer which wraps the Netty Server...
 *
 */
public class NettyRtmConnector extends AbstractConnector {

    private static final Logger logger = LogManager.getLogger(NettyRtmConnector.class);

    public NettyRtmConnector(ApplicationInitializer init, boolean allConnectorsRunning,
            String portValue, List<AbstractAction> actions) {
        // The base class keeps the initializer, the all-connectors flag and the actions;
        // runConnector reads them back through getInit, getActions and isAllConnectorsRunning.
        super(init, allConnectorsRunning, actions);
    }
   
    @Override
    public ConnectorType getConnectorType() {
        return ConnectorType.NETTY_RTM_MODULE;
    }

    @Override
    protected void runConnector() throws Exception {
        logger.info("Starting [NETTY-RTM] Connector...on Port ");
        // A new server object is built on every run, and its enabled state decides whether startUp
        // is called at all; a disabled server is never started, only logged.
        NettyRtmServer server = new NettyRtmServer(getInit(),getActions());
        if (server.isEnabled()) {
            server.startUp();
            logger.info("Started [NETTY-RTM] Connector..." + "(bundle:" + super.isAllConnectorsRunning() + ")");
        } else {
            logger.info("[NETTY-RTM] Connector is DISABLED (possibly multiple connectors running)");
        }

    }
}

package com.ralnoro.finance.fraud.analysis.http;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NettyHttpConnector extends AbstractConnector {
    private static final Logger logger = LogManager.getLogger(NettyHttpConnector.class);

    private final Integer portValue;

    /**
     * Constructs this object with the input parameters.
     *
     * @param init is the application initializer
     * @param allConnectorsRunning indicates if this connector is in all server or individual mode
     * @param portValue is the port assigned to this service
     * @param actions the list of actions to run
     */
    public NettyHttpConnector(ApplicationInitializer init, boolean allConnectorsRunning, String portValue, List<AbstractAction> actions) {
        super(init, allConnectorsRunning, actions);

        // must be an integer
        this.portValue = Integer.valueOf(String.valueOf(portValue));
    }

    /** {@inheritDoc} */
    @Override
    public ConnectorType getConnectorType() {
        return ConnectorType.NETTY_REST_MODULE;
    }

    /** {@inheritDoc} */
    @Override
    protected void runConnector() throws Exception {
        logger.info("Starting [REST-HTTP] Connector...on Port " + ((portValue > 0) ? portValue : "-"));

        NettyHttpServer server = new NettyHttpServer(getInit(), portValue, getActions());

        if (server.isEnabled()) {
            server.startUp();

            logger.info("Started [REST-HTTP] Connector...(bundle:" + super.isAllConnectorsRunning() + ")");
        }
        else {
            logger.info("[REST-HTTP] Connector is DISABLED (possibly multiple connectors running)");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void runNow() {
        super.run();
    }
}

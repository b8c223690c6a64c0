/*
 * Runs as the Elasticsearch connector: it builds an ESIndexServer from the application initializer
 * and the action list, then starts it or logs that it is disabled, depending on the server's
 * enabled flag and whether all connectors are running.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ElasticsearchConnector extends AbstractConnector
{
    private static final Logger logger = LogManager.getLogger(ElasticsearchConnector.class);

    public ElasticsearchConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions)
    {
        super(init, allConnectorsRunning, actions);
    }

    @Override
    public ConnectorType getConnectorType()
    {
        return ConnectorType.ELASTICSEARCH_CLIENT;
    }

    @Override
    protected void runConnector() throws Exception
    {
        logger.info("Starting Elasticsearch Connector...");
        final ESIndexServer server = new ESIndexServer(getInit(), getActions());

        // Starts only when server.isEnabled() equals isAllConnectorsRunning(): both true or both
        // false. For example, an enabled server with only this connector running is not started
        // and the disabled message is logged.
        if((server.isEnabled() && super.isAllConnectorsRunning()) || (!server.isEnabled() && !super.isAllConnectorsRunning()))
        {
            server.startUp();
            logger.info("Started Elasticsearch Connector...(bundle:"+super.isAllConnectorsRunning()+")");
        }
        else
        {
            logger.info("Elasticsearch Connector is DISABLED (possibly multiple connectors running)");
        }
    }
}

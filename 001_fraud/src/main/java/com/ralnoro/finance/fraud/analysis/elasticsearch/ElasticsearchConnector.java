package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;

import org.apache.log4j.Logger;

/**
 * Connector that starts an ESIndexServer when the enable flag and the bundle mode agree.
 */
public class ElasticsearchConnector extends AbstractConnector
{
    private static final Logger logger = Logger.getLogger(ElasticsearchConnector.class);

    public ElasticsearchConnector(ApplicationInitializer init, boolean allConnectorsRunning)
    {
        super(init, allConnectorsRunning);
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
        final ESIndexServer server = new ESIndexServer(getInit(), super.isAllConnectorsRunning());

        // Starts only when the enabled flag equals allConnectorsRunning: enabled in bundle mode,
        // or not enabled when running alone. Any other mix only logs that the connector is
        // disabled.
        if((server.isEnabled(getConnectorType()) && super.isAllConnectorsRunning()) || (!server.isEnabled(getConnectorType()) && !super.isAllConnectorsRunning()))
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

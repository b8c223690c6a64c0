/*
 * Checks at start-up whether the Elasticsearch cluster named in the explore configuration can be
 * reached. The constructor pulls the explore configuration from the application. startUp asserts
 * the configuration is present, then probes the cluster through a short-lived REST template that
 * is closed afterwards. isEnabled reads the enabled flag from the same configuration.
 */
package com.ralnoro.finance.fraud.analysis.explore;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.ASComponent;
import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.ClusterApi;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.ElasticsearchRestTemplate;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.Assert;

public class ExploreServer extends ASComponent {

    private static final Logger log = LogManager.getLogger(ExploreServer.class);

    private ApplicationConfig.ExploreConfiguration config;

    public ExploreServer(ApplicationInitializer ai, List<AbstractAction> actions) {
        super(ai, actions);
        config = ai.getApplication().getConfig().getExplore();
    }

    @Override
    protected void init() {
        // Fails fast with an IllegalArgumentException if the application had no explore
        // configuration.
        Assert.notNull(config, "config must not be null!");
    }

    protected ApplicationConfig.ExploreConfiguration getConfig() {
        return config;
    }

    @Override
    public void startUp() throws ASComponentException {
        // init runs first so a missing configuration is reported before any network call.
        init();

        boolean nodeAvailable = isNodeAvailable();
        if (!nodeAvailable) {
            return;
        }

    }

    private boolean isNodeAvailable() {
        // A new client is built for each check and closed in the finally block, so no connection
        // outlives this method.
        ElasticsearchRestTemplate ops = new ElasticsearchRestTemplate(RestClients.create(config.getElasticsearch().getRest()));
        boolean nodeAvailable = false;
        try {
            ClusterApi.InfoSummary info = ops.getClusterApi().infoSummary();
            log.info(info.toString());
            String remoteClusterName = info.getClusterName();
            String configuredClusterName = config.getElasticsearch().getClusterName();
            // The names are compared with exact, case-sensitive equals. For example, a remote
            // "prod" against a configured "Prod" counts as unavailable.
            if (remoteClusterName.equals(configuredClusterName)) {
                nodeAvailable = true;
            } else {
                log.warn("Remote cluster name {} does not match configured name {}", remoteClusterName, configuredClusterName);
            }
        } catch (IOException e) {
            // An I/O failure is logged and leaves nodeAvailable false, so startUp returns early
            // instead of throwing.
            log.error(e.getLocalizedMessage(), e);
        } finally {
            try {
                ops.close();
            } catch (IOException e) {
                // A failure to close is only warned about and does not change the result.
                log.warn(e.getLocalizedMessage());
            }
        }

        System.out.println("NODE AVAILABLE:" + nodeAvailable);

        return nodeAvailable;
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isEnabled() {
        return getConfig().getIsEnabled();
    }

}

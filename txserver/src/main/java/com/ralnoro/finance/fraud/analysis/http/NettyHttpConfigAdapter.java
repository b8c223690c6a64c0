/*
 * Spring component that supplies the REST/HTTP port settings to the shared Netty adapter base. The
 * injected configuration is passed up to the superclass and also kept here, so getConfig returns
 * the exact object isEnabled reads from.
 */
package com.ralnoro.finance.fraud.analysis.http;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.netty.AbstractNettyConfigAdapter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class NettyHttpConfigAdapter
extends AbstractNettyConfigAdapter {
    private static final Logger log = LogManager.getLogger(NettyHttpConfigAdapter.class);

    private final ApplicationConfig.RestServerPortConfiguration config;

    /**
     * Constructs this object with the input parameters.
     *
     * @param config is the netty (REST/HTTP) adapter configuration
     */
    @Inject
    public NettyHttpConfigAdapter(ApplicationConfig.RestServerPortConfiguration config) {
        super(config);

        this.config = config;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        // Enablement comes straight from the configuration flag each time it is asked, not from a
        // cached value.
        return getConfig().getIsEnabled();
    }

    /** {@inheritDoc} */
    @Override
    public void init() {
    }

    /** {@inheritDoc} */
    @Override
    public ApplicationConfig.RestServerPortConfiguration getConfig() {
        return config;
    }
}

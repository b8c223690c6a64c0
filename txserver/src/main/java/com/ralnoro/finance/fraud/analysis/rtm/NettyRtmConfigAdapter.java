/*
 * Exposes the realtime server port settings from the Spring application configuration through the
 * Netty config adapter base class, so the server can be given them by injection. The wrapped
 * settings object is passed to the base class and also kept here. That lets getConfig return the
 * specific settings type, and isEnabled reads its switch straight from it.
 */
package com.ralnoro.finance.fraud.analysis.rtm;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.netty.AbstractNettyConfigAdapter;

import javax.inject.Inject;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * 
 * This class adapts the spring configuration object ApplicationConfig.RealtimeServerPortConfiguration to
 * AbstractNettyConfigAdapter so that it can be injected into the server.
 * 
 */

@Component
@ComponentScan
public class NettyRtmConfigAdapter extends AbstractNettyConfigAdapter {
    
    /**
     * Same object as the one handed to super; kept here so getConfig can return the narrower
     * settings type without a cast.
     */
    private final ApplicationConfig.RealtimeServerPortConfiguration config;

    @Inject
    public NettyRtmConfigAdapter(ApplicationConfig.RealtimeServerPortConfiguration config) {
        super(config);
        this.config = config;
    }

    @Override
    public boolean isEnabled() {
        // The enabled flag comes entirely from the settings object's getIsEnabled value.
        return getConfig().getIsEnabled();
    }

    @Override
    public void init() {}

    @Override
    public ApplicationConfig.RealtimeServerPortConfiguration getConfig() {
        return config;
    }
    
}

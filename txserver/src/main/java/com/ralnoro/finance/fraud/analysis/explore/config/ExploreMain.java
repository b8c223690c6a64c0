/*
 * Keeps the explore configuration passed at construction in a final field.
 */
package com.ralnoro.finance.fraud.analysis.explore.config;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;

public class ExploreMain{

    private final ApplicationConfig.ExploreConfiguration cfg;
    public ExploreMain(ApplicationConfig.ExploreConfiguration cfg) {
        this.cfg  = cfg;
    }
}

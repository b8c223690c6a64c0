/*
 * Abstract Spring-annotated base for configuration adapters, exposing an enabled flag, an init
 * hook and the configuration object.
 */
package com.ralnoro.finance.fraud.analysis.components;

import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
public abstract class IConfigAdapter {
    abstract public boolean isEnabled();
    abstract public void init();
    abstract public IConfigurable getConfig();
}

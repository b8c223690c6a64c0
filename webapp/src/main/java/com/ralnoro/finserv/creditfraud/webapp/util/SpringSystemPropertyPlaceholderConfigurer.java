package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * This is the system property alternative to the standard property placeholder configurer.
 * It resolves Spring placeholders from the system properties of the {@link ConfigurationService}.
 */
public class SpringSystemPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer   {
    
    // Set by the Spring XML configuration
    private ConfigurationService _configurationService;
    
    public SpringSystemPropertyPlaceholderConfigurer()   {
        super();
    }
    
    public void setConfigurationService(ConfigurationService configurationService) {
        _configurationService = configurationService;
    }
    
    /**
     * resolvePlaceholder overrides the super implementation of resolvePlaceholder.  All we're really
     * wanting to accomplish here is to override the parsing mechanism so we can feed the placeholder
     * to the SystemProperty Catalog.
     * 
     * @param placeholder the placeholder to resolve
     * @param props not used
     * @return will always return a String, but may return an empty string if no property can be found.
     *   
     */
    protected String resolvePlaceholder(String placeholder, Properties props)   {
        // The supplied Properties are ignored; every placeholder resolves through the
        // configuration service only.
        return resolveProperty(placeholder);    
    }

    /**
     * Gives this configurer the highest precedence.
     */
    public int getOrder() {
    	// Integer.MIN_VALUE sorts first among ordered bean factory post-processors, so this
    	// configurer replaces placeholders before any other configurer.
    	return (Integer.MIN_VALUE);
    }

    protected String resolveProperty(String property)   {
    	// An unknown property resolves to "", never null. Spring therefore never reports such a
    	// placeholder as unresolvable.
    	return _configurationService.getSystemPropertyValue(property, "");
    }
  
}

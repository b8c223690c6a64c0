package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class SpringSystemPropertyPlaceholderConfigurer extends
		PropertyPlaceholderConfigurer {
	
	private ConfigurationService _configurationService;
	
	public SpringSystemPropertyPlaceholderConfigurer() {
		super();
	}

	public void setConfigurationService(final ConfigurationService configurationService) {
		this._configurationService = configurationService;
	}
	
	/**
	 * Implementation of the base method that is called to resolve tokens into
	 * values. Looks for the token name in the system properties registered in the
	 * database via the ConfigurationService.
	 * 
	 * <p>
	 * This implementation overrides the default behavior to prohibit tokens, such as 
	 * property.a=${property.b} from being resolvable by the PropertyPlaceholderConfigurer.
	 */
	protected String resolvePlaceholder(final String placeholder, final Properties props) {
		// props is ignored. Every placeholder goes to the configuration service, so values from
		// properties files are never consulted here.
		return resolveProperty(placeholder);
	}
	
	/**
	 * Integer.MIN_VALUE is the highest precedence among ordered configurers.
	 */
	public int getOrder() {
	    //Make sure we resolve environment specific properties before other Spring property loaders.
	    return Integer.MIN_VALUE;
	}
	
	/**
	 * The configuration service must be set before any placeholder is resolved.
	 */
	protected String resolveProperty(final String property) {
		return _configurationService.getSystemPropertyValue(property);
	}

}

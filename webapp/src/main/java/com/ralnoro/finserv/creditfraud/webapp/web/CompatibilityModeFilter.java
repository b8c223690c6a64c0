/*
 * Adds an X-UA-Compatible header to each response, using the webapp_compatibility_mode system
 * property. The property is looked up once at init through the configuration service in the app
 * registry. When the value is blank, responses pass through unchanged.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Servlet filter to set IE compatibility mode.
 * 
 */
public class CompatibilityModeFilter implements Filter {
	
	/**
	 * A null or blank value turns the header off. Because it is read only in init, a changed
	 * property needs the filter to be initialised again.
	 */
	private String _compatibilityMode;
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
		ConfigurationService _configService = (ConfigurationService) _appRegistry.getBean("configurationService");
		_compatibilityMode = _configService.getSystemPropertyValue("webapp_compatibility_mode");
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filter) throws IOException, ServletException {
		   HttpServletResponse response = (HttpServletResponse)res;
		   
		   if ( StringUtils.isNotBlank(_compatibilityMode) ) {
			   // addHeader appends, so an X-UA-Compatible header that is already present stays
			   // beside this one.
			   response.addHeader("X-UA-Compatible", _compatibilityMode );
		   }
		   
		   filter.doFilter(req,res);
	}

	@Override
	public void destroy() {
		// NOP
	}
}

/*
 * Sets a Content-Security-Policy header on every response before the rest of the chain runs. The
 * policy comes from the webapp.ContentSecurityPolicy system property, which is read once at init
 * through the configuration service. If that property is null or empty, each request uses the
 * built-in default instead.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContentSecurityPolicyFilter implements Filter{
	
	private static final Logger 	log = LogManager.getLogger(ContentSecurityPolicyFilter.class);
	private static final String 	CSP_CONTROL = "Content-Security-Policy";
	/**
	 * Allows all content from the page's own origin only, except images, which may load from any
	 * source.
	 */
	private static final String		DSP_DEFAULT_VALUE = "default-src 'self'; img-src *";
	
	private boolean					_enabled;
	/**
	 * Holds the raw property value, which may be null or empty. The fallback to the default is not
	 * stored here; it is applied in doFilter.
	 */
	private String					_contentSecurityPolicyValue;
	
	@Override
	public void destroy() {
		// NOP
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest		req = (HttpServletRequest) request;
		HttpServletResponse		res = (HttpServletResponse) response;
			
		String value = _contentSecurityPolicyValue;
		if(StringUtils.isEmpty(value)) {
			value = DSP_DEFAULT_VALUE;
		}
			
		// setHeader replaces any value already set. Setting it before the chain ensures it is
		// there before downstream code can commit the response.
		res.setHeader(CSP_CONTROL, value);
			
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		ConfigurationService	cfg = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
		_contentSecurityPolicyValue = cfg.getSystemPropertyValue("webapp.ContentSecurityPolicy");
		
		if (log.isDebugEnabled()) {
			// Logs whether the configured policy or the default will be applied, matching the
			// empty test used in doFilter.
			if(!StringUtils.isEmpty(_contentSecurityPolicyValue)) {
				log.debug("Content-Security-Policy :  " + _contentSecurityPolicyValue);
			} else {
				log.debug("Content-Security-Policy :  use default value - " + DSP_DEFAULT_VALUE + " ");
			}
		}
	}
	
}

package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.commons.html.rest.wip.spring.RestDispatcherServlet;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet filter that configures the value of the Cache-Control HTTP header for different types of resources.
 */
public class CacheControlFilter implements Filter {
	
	private static final Logger log = LogManager.getLogger(CacheControlFilter.class);

	private static final String 	PRAGMA = "Pragma";
	private static final String 	CACHE_CONTROL = "Cache-Control";
	
	private boolean					_enabled;
	private String					_staticResourceCacheControl;
	private String					_dynamicResourceCacheControl;
	private String					_exportCacheControl;
	private String[]				_restURLPatterns;
	
	private static final String[]	DYNAMIC_SERVLET_PATHS = { 
		".sj", // SAS Stored Process
		".jsp", // JSP
		".do", // Servlet
		"Logoff", // Security
		".action" // Struts
	};

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (_enabled) {
			HttpServletRequest		req = (HttpServletRequest) request;
			HttpServletResponse		res = (HttpServletResponse) response;
			
			String					path = req.getServletPath();	
			boolean					isDynamicServletRequest = isDynamicServletRequest(path);
			boolean					isRestRequest = isRestRequest(path); 
			boolean					dynamicResource = isDynamicServletRequest || isRestRequest;
			String					cacheControlValue = dynamicResource ? _dynamicResourceCacheControl : _staticResourceCacheControl;
			
			res.setHeader(CACHE_CONTROL, cacheControlValue);
			
			if (dynamicResource) {	
				res.setHeader(PRAGMA, "no-cache");// For backward compatibility on HTTP 1.0 browsers
			}
			
			chain.doFilter(request, dynamicResource ? new CacheControlResponse(res, _exportCacheControl) : response);
		} else {
			chain.doFilter(request, response);
		}
	}
	
	/**
	 * Determines if the provided path corresponds to a request to a dynamic servlet.
	 * 
	 * @param path The server path from the HTTP request.
	 * @return True if the provided path corresponds to a dynamic servlet.
	 */
	private boolean isDynamicServletRequest(String path) {
		boolean					ret = false;
		
		for (String dynamicServletPath : DYNAMIC_SERVLET_PATHS) {
			if (path != null && path.endsWith(dynamicServletPath)) {
				ret = true;
				break;
			}			
		}
		
		return ret;
		
	}
	
	/**
	 * Determines if the provided path corresponds to a request to a RESTful service.
	 * 
	 * @param path The server path from the HTTP request.
	 * @return True if the provided path corresponds to a RESTful service.
	 */
	private boolean isRestRequest(String path) {
		boolean ret = false;
		if(_restURLPatterns == null) return ret;
		for (String restUrlPattern : _restURLPatterns) {
			if(restUrlPattern == null) continue;
			boolean matches = (path + "/").matches(restUrlPattern);
			if (matches) {
				ret = matches;
				break;
			}
		}
		return ret;
	}
	
	@Override
	public void destroy() {
	}
	

	@Override
	public void init(FilterConfig config) throws ServletException {
		String					value;
		
		value = config.getInitParameter("dynamicResourceCacheControl");
		if (value != null) {
			_dynamicResourceCacheControl = value;
		}
		
		value = config.getInitParameter("staticResourceCacheControl");
		if (value != null) {
			_staticResourceCacheControl = value;
		}
		
		value = config.getInitParameter("exportCacheControl");
		if (value != null) {
			_exportCacheControl = value;
		}
		
		ConfigurationService	cfg = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
				
		_enabled = cfg.getSystemPropertyValueAsBoolean("webapp_cache_control_enabled", true);
		
		_restURLPatterns = RestDispatcherServlet.class.getAnnotation(WebServlet.class).urlPatterns();
		if (log.isDebugEnabled()) {
			log.debug("Cache-control filter enabled:  " + _enabled);
			log.debug("Cache-control for dynamic resources:  " + _dynamicResourceCacheControl);
			log.debug("Cache-control for static resources:  " + _staticResourceCacheControl);
			log.debug("Cache-control for exports:  " + _exportCacheControl);
		}
	}
	
	/**
	 * Provides HttpServletResponseWrapper that modifies the value of the the "Cache-Control" header
	 * when requests are made to export services.
	 * 
	 */
	private static class CacheControlResponse extends HttpServletResponseWrapper {
		private HttpServletResponse		_response;
		private String		_cacheControlValue;
		
		public CacheControlResponse(HttpServletResponse response, String cacheControlValue) {
			super(response);
			
			_response = response;
			_cacheControlValue = cacheControlValue;
		}
		
		@Override
		public void setHeader(String name, String value) {
			if (name != null && "content-disposition".equals(name.toLowerCase())) {
				_response.setHeader(CACHE_CONTROL, _cacheControlValue);
				_response.setHeader(PRAGMA, "private");
			}
			
			super.setHeader(name, value);
		}
	}
}

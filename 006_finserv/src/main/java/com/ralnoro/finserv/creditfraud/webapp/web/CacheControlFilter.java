package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.commons.html.rest.wip.spring.RestDispatcherServlet;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.IOException;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * There is typically a distinction in how long static resources are
 * cached versus dynamic resources.  Static resources are like css,
 * images and client-side JavaScript files.  Dynamic resources represent
 * those request which are processed by servlets, like
 * <code>/CreditFraudWebApp/Logon.do</code>.  This filter can be used
 * to configure a servlet filter mapping for this type of request.
 *
 */
public class CacheControlFilter implements Filter {

    private static final Log log = LogFactory.getLog(CacheControlFilter.class);

    private static final String PRAGMA = "Pragma";
    private static final String CACHE_CONTROL = "Cache-Control";

    private boolean _enabled;
    private String _staticResourceCacheControl;
    private String _dynamicResourceCacheControl;
    private String _exportCacheControl;

    private String[] _restURLPatterns;

    /**
     * Different mechanisms are used to expose dynamic resources.  They
     * may also have an extension that represents a server-side file.
     * For now, we have a list of suffixes that can be checked.
     */
    private static final String[] DYNAMIC_SERVLET_PATHS = new String[] {
        ".sj",   // controller servlet
        ".jsp",  // controller servlet or another servlet that processes JSPs
        ".do",   // controller servlet
        "Logoff"   // alt (pretty) way to invoke controller servlet to force logoff
    };


    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if(_enabled){
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;

            String path = req.getServletPath();
            boolean isDynamicServletRequest = isDynamicServletRequest(path);
            boolean isRestRequest = isRestRequest(path);
            boolean dynamicResource = isDynamicServletRequest || isRestRequest;

            String cacheControlValue =
                dynamicResource
                ? _dynamicResourceCacheControl
                : _staticResourceCacheControl;
            res.setHeader(CACHE_CONTROL, cacheControlValue);

            // Pragma is only set for dynamic resources (servlet and REST requests).
            if(dynamicResource) {
               res.setHeader(PRAGMA, "no-cache");
            }

            chain.doFilter(
                request,
                // Wrap the response for dynamic requests so exports can get their own Cache-Control value
                dynamicResource
                ? new CacheControlResponse(res, _exportCacheControl)
                : response);
        }
        else {
            chain.doFilter(request, response);
        }
    }

    private boolean isDynamicServletRequest(String path) {

        boolean ret = false;

        // cycle through the allowable suffixes and exit after match
        for (String dynamicServletPath : DYNAMIC_SERVLET_PATHS) {
            if (path != null && path.endsWith(dynamicServletPath)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private boolean isRestRequest(String path) {

        boolean ret = false;

        // cycle through patterns and see if they match
        if (_restURLPatterns != null) {
            for (String restUrlPattern : _restURLPatterns) {

                if (restUrlPattern != null) {
                    // add the trailing slash that gives the regexp something to match
                    // against.
                    boolean matches = (path + "/").matches(restUrlPattern);
                    if (matches) {
                        ret = matches;
                        break;
                    }
                }
            }
        }
        return ret;
    }


    public void init(FilterConfig config) throws ServletException {
        String value;
        value = config.getInitParameter("dynamicResourceCacheControl");
        if(value != null){
            _dynamicResourceCacheControl = value;
        }
        value = config.getInitParameter("staticResourceCacheControl");
        if(value != null){
            _staticResourceCacheControl = value;
        }

        value = config.getInitParameter("exportCacheControl");
        if(value != null){
            _exportCacheControl = value;
        }

        ConfigurationService cfg = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
        _enabled = cfg.getSystemPropertyValueAsBoolean("webapp.cacheControlEnabled", true);

        _restURLPatterns = RestDispatcherServlet.class.getAnnotation(WebServlet.class).urlPatterns();

        if(log.isDebugEnabled()){
            log.debug("Cache-control filter enabled:  " + _enabled);
            log.debug("Cache-control for dynamic resources:  " + _dynamicResourceCacheControl);
            log.debug("Cache-control for static resources:  " + _staticResourceCacheControl);
            log.debug("Cache-control for exports:  " + _exportCacheControl);
        }
    }


    /**
     * Provides a custom Cache-Control header value when the response is an export
     * (based on the content-disposition header).
     *
     */
    private static class CacheControlResponse extends HttpServletResponseWrapper {

        private HttpServletResponse _response;
        private String _cacheControlValue;

        public CacheControlResponse(HttpServletResponse response, String cacheControlValue) {
            super(response);
            _response = response;
            _cacheControlValue = cacheControlValue;
        }

        @Override
        public void setHeader(String name, String value) {

            // setting "content-disposition" header indicates file is intended for export;
            // in that case the export Cache-Control value and a private Pragma are used
            if(name != null && "content-disposition".equals(name.toLowerCase())){
                _response.setHeader("Cache-Control", _cacheControlValue);
                _response.setHeader("Pragma", "private");
            }
            super.setHeader(name, value);
        }
    }


}

package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.commons.html.rest.spring.RestDispatcherServlet;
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
 * A filter to impose browser instructions for preventing/enabling caching. The filter imposes cache-control instructions
 * independent of the underlying technology - i.e. JSP/JSF.
 * 
 * In the init method we define the cache control instructions that will be used. There are three:
 * <ul>
 * <li>A value to be used for dynamic resources (e.g. "no-store, no-cache")
 * <li>A value to be used for static resources (e.g. "public; max-age=100")
 * <li>A value to be used for exports (responses that set a Content-Disposition header)
 * </ul>
 * 
 * URLs matching the REST servlet URL patterns, and URLs ending in .jsp, .sj, .do or Logoff, are provided the
 * "dynamic" instructions; other resources are provided the static instructions.
 * 
 */
public class CacheControlFilter implements Filter {

    private static final Log log = LogFactory.getLog(CacheControlFilter.class);

    /**
     * HTTP header value for pragma
     */
    private static final String PRAGMA = "Pragma";

    /**
     * HTTP header value for cache control
     */
    private static final String CACHE_CONTROL = "Cache-Control";

    /**
     * whether the cache control function is enabled
     */
    private boolean _enabled;

    /**
     * the cache control value for static resources
     */
    private String _staticResourceCacheControl;

    /**
     * the cache control value for dynamic resources
     */
    private String _dynamicResourceCacheControl;

    /**
     * the cache control value for export utility
     */
    private String _exportCacheControl;

    /**
     * REST servlet url patterns
     */
    private String[] _restURLPatterns;

    /**
     * Servlet path endings that mark a request as dynamic.
     */
    private static final String[] DYNAMIC_SERVLET_PATHS = {".sj", ".jsp", ".do", "Logoff"};

    /**
     * destroy the filter
     */
    public void destroy() {
    }

    /**
     * 
     * This method is the hook for interception. When enabled, it adds the cache-control header to the response.
     * 
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        if (_enabled) {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;
            String path = req.getServletPath();
            boolean isDynamicServletRequest = isDynamicServletRequest(path);
            boolean isRestRequest = isRestRequest(path);
            // Any request that is neither a dynamic suffix nor a REST path gets the static value.
            boolean dynamicResource = isDynamicServletRequest || isRestRequest;
            String cacheControlValue = dynamicResource ? _dynamicResourceCacheControl : _staticResourceCacheControl;
            res.setHeader(CACHE_CONTROL, cacheControlValue);
            if (dynamicResource) {
                // Also set the Pragma header when this is a dynamic request
                res.setHeader(PRAGMA, "no-cache");
            }

            // Only dynamic responses are wrapped, so a download served from them gets the export
            // value. Static responses are passed through unchanged.
            chain.doFilter(request, dynamicResource ? new CacheControlResponse(res, _exportCacheControl) : response);
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Utility class for ensuring that when a Content-disposition header is set, the cache-control header is changed to
     * the configured export value.
     */
    private static class CacheControlResponse extends HttpServletResponseWrapper {

        private HttpServletResponse _response;

        private String _cacheControlValue;

        /**
         * Constructor
         * 
         * @param response
         * @param cacheControlValue
         */
        public CacheControlResponse(HttpServletResponse response, String cacheControlValue) {
            super(response);
            _response = response;
            _cacheControlValue = cacheControlValue;
        }

        /**
         * 
         * Override "setHeader". If "name" is "content-disposition", set cache-control BEFORE underlying "setHeader".
         * 
         * @param name
         * @param value
         */
        @Override
        public void setHeader(String name, String value) {
            // The header name is matched case-insensitively. Cache-Control is replaced on the
            // underlying response before Content-Disposition is written, overriding the dynamic
            // value set in doFilter.
            if (name != null && "content-disposition".equals(name.toLowerCase())) {
                _response.setHeader(CACHE_CONTROL, _cacheControlValue);
                // Also set the Pragma header
                _response.setHeader(PRAGMA, "private");
            }
            super.setHeader(name, value);
        }
    }

    /**
     * isDynamicServletRequest
     * 
     * @param path
     * @return boolean
     */
    private boolean isDynamicServletRequest(String path) {
        boolean ret = false;
        for (String dynamicServletPath : DYNAMIC_SERVLET_PATHS) {
            // This is a case-sensitive suffix test, so both "/page.jsp" and "/userLogoff" count as
            // dynamic.
            if (path != null && path.endsWith(dynamicServletPath)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * isRestRequest
     * 
     * @param path
     */
    private boolean isRestRequest(String path) {
        boolean ret = false;
        if (_restURLPatterns != null) {
            for (String restUrlPattern : _restURLPatterns) {
                if (restUrlPattern != null) {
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

    /**
     * 
     * This method is where we initiate the filter. It takes three parameters:
     * <ul>
     * <li>dynamicResourceCacheControl, used for dynamic resources such as JSP and Servlets.
     * <li>staticResourceCacheControl, used for static resources, such as images and scripts
     * <li>exportCacheControl, used for responses that set a Content-Disposition header.
     * </ul>
     * 
     * @param config
     */
    public void init(FilterConfig config) throws ServletException {
        // Each init parameter is optional. A missing one leaves its field null.
        String value = config.getInitParameter("dynamicResourceCacheControl");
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

        ConfigurationService configService = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
        // Enabled unless the property is explicitly false. The value is read once, so a change
        // needs a filter restart.
        _enabled = configService.getSystemPropertyValueAsBoolean("webapp.cacheControlEnabled", true);

        // The REST patterns come from the servlet's @WebServlet annotation, so changing that
        // mapping changes which paths are treated as dynamic here.
        _restURLPatterns = RestDispatcherServlet.class.getAnnotation(WebServlet.class).urlPatterns();

        if (log.isDebugEnabled()) {
            log.debug("Cache-control filter enabled:  " + _enabled);
            log.debug("Cache-control for dynamic resources:  " + _dynamicResourceCacheControl);
            log.debug("Cache-control for static resources:  " + _staticResourceCacheControl);
            log.debug("Cache-control for exports:  " + _exportCacheControl);
        }
    }
}

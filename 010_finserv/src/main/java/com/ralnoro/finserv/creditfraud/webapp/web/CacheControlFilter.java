package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets <code>Cache-Control</code> and <code>Pragma</code> headers
 * on responses.
 */
public class CacheControlFilter implements Filter
{
    /** Commons Logging instance. */
    private static final Log log = LogFactory.getLog(CacheControlFilter.class);

    /** Pragma header. */
    private static final String PRAGMA = "Pragma";

    /** Cache-Control header. */
    private static final String CACHE_CONTROL = "Cache-Control";

    /** If true, cache-control headers are sent */
    private boolean _enabled;

    /** Cache control header for static resources (non-html). */
    private String _staticResourceCacheControl;

    /** Cache control header for dynamic resources (html). */
    private String _dynamicResourceCacheControl;

    /** Cache control header for exports. */
    private String _exportCacheControl;

    /**
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy()
    {
    }

    /**
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(final ServletRequest request,
                         final ServletResponse response,
                         final FilterChain chain)
                   throws IOException, ServletException
    {
        // When disabled, no headers are touched and the original response goes down the chain
        // unwrapped. The flag is read once in init, so changing the system property needs a filter
        // restart.
        if (_enabled) {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;
            String cacheControlValue;
    
            // Determine the content of the cache-control header
            String path = req.getServletPath();
            // The servlet path's suffix alone decides the category, and the match is
            // case-sensitive. Anything that does not end in one of these four (images, scripts,
            // stylesheets) gets the static value.
            boolean dynamicResource = path.endsWith(".sj")
                                   || path.endsWith(".jsp")
                                   || path.endsWith(".do")
                                   || path.endsWith("Logoff");
            // Either field is still null here if its init parameter was not supplied; init
            // provides no built-in default.
            cacheControlValue = dynamicResource ?
                                     _dynamicResourceCacheControl : _staticResourceCacheControl;
    
            // Output the cache-control header
            res.setHeader(CACHE_CONTROL, cacheControlValue);
    
            // If the output is dynamic, then no caching should occur, so set the
            // Pragma: no-cache header.
            if (dynamicResource)
            {
                res.setHeader(PRAGMA, "no-cache");
            }
    
            // For dynamic resources, wrap the response so the 'exportCacheControl' value can
            // override the 'dynamicResourceCacheControl' value.
            ServletResponse fResp = dynamicResource ?
                                        (ServletResponse) new CacheControlResponse(res, _exportCacheControl) :
                                        response;
    
            // Process the request
            chain.doFilter(request, fResp);
        } else {
            // Not enabled, just process the request
            chain.doFilter(request, response);
        }
    }

    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(final FilterConfig config)
              throws ServletException
    {
        // Get any default overrides
        String value = config.getInitParameter("dynamicResourceCacheControl");
        // Each init parameter is optional. An absent one leaves the field null rather than keeping
        // an earlier value.
        if (value != null)
        {
            _dynamicResourceCacheControl = value;
        }

        value = config.getInitParameter("staticResourceCacheControl");
        if (value != null)
        {
            _staticResourceCacheControl = value;
        }

        value = config.getInitParameter("exportCacheControl");
        if (value != null)
        {
            _exportCacheControl = value;
        }

        // Determine if this filter should be enabled
        ConfigurationService cfg = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
        // The filter is on unless the system property explicitly says otherwise.
        _enabled = cfg.getSystemPropertyValueAsBoolean("webapp.cacheControlEnabled", Boolean.TRUE);

        // Log the filter configuration
        if (log.isDebugEnabled())
        {
            // Logged once at start-up, so the debug log shows the effective values, including
            // nulls for missing parameters.
            log.debug("Cache-control filter enabled:  " + _enabled);
            log.debug("Cache-control for dynamic resources:  " + _dynamicResourceCacheControl);
            log.debug("Cache-control for static resources:  " + _staticResourceCacheControl);
            log.debug("Cache-control for exports:  " + _exportCacheControl);
        }
    }

    /**
     * Applies the export cache-control value when a 'content-disposition' header is set.
     */
    private static class CacheControlResponse extends HttpServletResponseWrapper
    {
        /** HttpServletResponse. */
        private HttpServletResponse _response;

        /** Cache control value. */
        private String _cacheControlValue;

        /**
         * Constructor.
         * @param response HttpServletResponse
         * @param cacheControlValue Cache Control value
         */
        public CacheControlResponse(final HttpServletResponse response, final String cacheControlValue) {
            // The wrapped response is also kept in _response so the export headers can be written
            // to it directly, bypassing this override.
            super(response);
            _response = response;
            _cacheControlValue = cacheControlValue;
        }

        /**
         * If a 'content-disposition' header is being set, the 'cache-control' and 'pragma'
         * headers are set accordingly.
         * 
         * @see javax.servlet.http.HttpServletResponseWrapper#setHeader(java.lang.String,
         *      java.lang.String)
         */
        @Override
        public void setHeader(final String name, final String value)
        {
            // Header names are case-insensitive, so any casing of Content-Disposition triggers the
            // override. Only setHeader is intercepted; a Content-Disposition added with addHeader
            // leaves the dynamic headers as they were.
            if (name != null && "content-disposition".equals(name.toLowerCase()))
            {
                // Make sure 'cache-control' is set to the export cache value
                _response.setHeader(CACHE_CONTROL, _cacheControlValue);

                // Mark the exported content as private
                _response.setHeader(PRAGMA, "private");
            }

            // Set the header as usual
            super.setHeader(name, value);
        }
    }
}

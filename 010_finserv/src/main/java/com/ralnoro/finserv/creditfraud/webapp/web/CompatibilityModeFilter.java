package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Sets the X-UA-Compatible header to control Internet Explorer document compatibility mode. This
 * filter is configurable by <i>system properties</i>. <br/>
 * The <b>webapp.compatibility.mode</b> system property holds the header value; when it is blank
 * NO header is set.
 * 
 * @see {@link ConfigurationService}
 */
public class CompatibilityModeFilter implements Filter
{
    /** Holds compatibility mode property configuration setting */
    private String _compatibilityMode;

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(final FilterConfig config) throws ServletException
    {
        // Store the compatibily mode property value
        AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
        ConfigurationService _configService = (ConfigurationService) _appRegistry
                .getBean("configurationService");
        // Read once at init, so changes to the property are not seen until the filter is
        // re-initialised. A null or blank value means the header is never sent.
        _compatibilityMode = _configService.getSystemPropertyValue("webapp.compatibility.mode");
    }
    
    public void doFilter(final ServletRequest req,
                         final ServletResponse res, final FilterChain filter)
                  throws IOException, ServletException
    {
        HttpServletResponse response = (HttpServletResponse) res;
        
        // Only set the compatibility mode header if it's defined
        if (StringUtils.isNotBlank(_compatibilityMode)) {
            // The header is added before the chain runs, so it is in place before downstream code
            // can commit the response.
            response.addHeader("X-UA-Compatible", _compatibilityMode);
        }

        // The original response object is passed on; nothing is wrapped.
        filter.doFilter(req, res);
    }

    public void destroy()
    {
    }
}

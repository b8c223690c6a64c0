package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets the {@link OnlineHelpLocaleFilter#ONLINE_HELP_LOCALE_ATTR} request attribute in accordance
 * to the client locale.
 * <p>
 * The supported client locale is used as is if online help supports it; otherwise its 2 letter
 * language is used if online help supports that. Nothing is set for the default locale.
 * <p>
 * The locales supported by online help are listed in
 * {@link OnlineHelpLocaleFilter#SUPPORTED_LOCALES}.
 */
public class OnlineHelpLocaleFilter
        implements Filter
{
    /** Commons Logging instance. */
    private static final Log log = LogFactory.getLog(OnlineHelpLocaleFilter.class);

    /** Holds true when logging debug mode */
    private static final boolean DEBUG = log.isDebugEnabled();
    
    /**
     * A <b>Request</b> scope attribute name holding the language for online help resources.
     */
    public static final String ONLINE_HELP_LOCALE_ATTR = "onlineHelpLocale";

    /**
     * Locales supported by online help.
     */
    private static final Locale[] SUPPORTED_LOCALES =
    {
          new Locale("es")
    };

    /**
     * A flag that is set if the online help supports additional locales besides the default (en)
     * locale.
     */
    private boolean _onlineHelpLimitedLocaleSupport = SUPPORTED_LOCALES.length > 0;

    /**
     * Unique set of locales supported by online help. Populated by contents of
     * {@link OnlineHelpLocaleFilter#SUPPORTED_LOCALES} for fast retrieval and comparisons.
     */
    private Set<String> _onlineHelpLocales;
    
    /**
     * Collections.list takes the raw Enumeration from getLocales, hence the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    public void doFilter(final ServletRequest req, final ServletResponse res,
                         final FilterChain filter)
                  throws IOException, ServletException
    {
        // Retrieve the supported locale for the client's preferred locales
        HttpServletRequest request = (HttpServletRequest) req;
        // With no Accept-Language header, getLocales yields just the server default locale, so
        // this list is never empty.
        List<Locale> locales = Collections.list(req.getLocales());
        Locale locale = ResourceBundleUtil.getSupportedLocale(locales);
        // Use the full locale if supported, otherwise its language; nothing for the default locale
        if (locale != ResourceBundleUtil.DEFAULT_LOCALE)
        {
            // With SUPPORTED_LOCALES = {es}, "es" matches here, while "es_MX" falls to the
            // language check and sets "es". Without limited support, the first branch is always
            // taken, and the null set is never read because of the short-circuit.
            if (!_onlineHelpLimitedLocaleSupport || _onlineHelpLocales.contains(locale.toString())) {
                if (DEBUG) log.debug("Setting online help language: " + locale.toString() + ", Path: " + request.getServletPath());
                req.setAttribute(ONLINE_HELP_LOCALE_ATTR, locale.toString());
            
            } else if (!_onlineHelpLimitedLocaleSupport || _onlineHelpLocales.contains(locale.getLanguage())) {
                if (DEBUG) log.debug("Setting online help language: " + locale.getLanguage() + ", Path: " + request.getServletPath());
                // Only the two-letter language is set, for a regional locale that online help
                // supports only by language.
                req.setAttribute(ONLINE_HELP_LOCALE_ATTR, locale.getLanguage());
            }
        }
        // When no attribute is set, consumers fall back to the default help locale.
        filter.doFilter(req, res);
    }
    
    /**
     * Initalises the filter by setting up a unique set of locales supported by online help.
     * 
     * @param filterCofnig {@link FilterConfig}
     * @throws ServletException
     */
    public void init(final FilterConfig filterCofnig) throws ServletException
    {
        // Build the set of locale names supported by online help
        if (_onlineHelpLimitedLocaleSupport) {
            // Built only when limited support is on. Otherwise it stays null and doFilter never
            // reads it.
            _onlineHelpLocales = new HashSet<String>(SUPPORTED_LOCALES.length);
            for (Locale locale : SUPPORTED_LOCALES) {
                if (DEBUG) log.debug("Adding Online Help Locale:  " + locale);
                // Entries are Locale.toString values, so they compare against both toString and
                // getLanguage in doFilter.
                _onlineHelpLocales.add(locale.toString());
            }
        }
    }

    public void destroy()
    {
    }
}

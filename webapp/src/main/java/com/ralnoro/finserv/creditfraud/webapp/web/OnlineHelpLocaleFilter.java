package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A servlet filter that allows online help to be locale sensitive.  Online help does not support all the locales
 * that we can be used to display application content.  In order to provide locale specific online help, if we know that
 * help is not available for the reqested locale, we provide the language portion of the locale so that help content can
 * still be provided in the same language as the application UI.  In the event that help is not available in the
 * language, help will be provided in the default language (English).
 */
public class OnlineHelpLocaleFilter implements Filter {
	public static final String 					ONLINE_HELP_LOCALE_ATTR = "onlineHelpLocale";

	private static final Locale[]				SUPPORTED_LOCALES = new Locale[] { new Locale("es") };
	private static final Logger 				log = LogManager.getLogger(OnlineHelpLocaleFilter.class);
	private static final boolean				DEBUG = log.isDebugEnabled();
	
	private Set<String>							_onlineHelpLocales;	
	private boolean								_onlineHelpLimitedLocaleSupport = SUPPORTED_LOCALES.length > 0;	

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filter) throws IOException, ServletException {
		List<Locale>			locales;
		Locale					locale;
	    HttpServletRequest 		request = (HttpServletRequest)req;
		
	    locales = Collections.list(req.getLocales());	    
	    locale = ResourceBundleUtil.getSupportedLocale(locales);
	    if (locale != ResourceBundleUtil.DEFAULT_LOCALE) {
			// If online help content is not available for the locale, provide the language portion of the locale so that
	    	// the online help content is at least in the same language.  The online help content should always be
	    	// available in English.
	    	if (!_onlineHelpLimitedLocaleSupport || _onlineHelpLocales.contains(locale.toString())) {		    		
	    		if (DEBUG) {
	    			log.debug("Setting online help language: " + locale.toString() + ", Path: " + request.getServletPath());
	    		}
	    		
	    		req.setAttribute(ONLINE_HELP_LOCALE_ATTR, locale.toString());
	    	} else if (!_onlineHelpLimitedLocaleSupport || _onlineHelpLocales.contains(locale.getLanguage())) {
	    		if (DEBUG) {
	    			log.debug("Setting online help language: " + locale.getLanguage() + ", Path: " + request.getServletPath());
	    		}
		    	
	    		req.setAttribute(ONLINE_HELP_LOCALE_ATTR, locale.getLanguage());
	    	}
	    }
		    
		filter.doFilter(req, res);
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
		if (_onlineHelpLimitedLocaleSupport) {
			_onlineHelpLocales = new HashSet<String>(SUPPORTED_LOCALES.length);
			for (Locale locale : SUPPORTED_LOCALES) {
				if (DEBUG) {
					log.debug("Adding Online Help Locale:  " + locale);
				}
				_onlineHelpLocales.add(locale.toString());
			}
		}
		
	}
	
	public void destroy() {
	}
}

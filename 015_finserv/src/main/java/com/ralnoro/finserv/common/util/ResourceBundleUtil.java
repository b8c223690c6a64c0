/*
 * Looks up localized text in one fixed resource bundle and formats placeholders with
 * MessageFormat. Every getString overload ends in getString(key, locale), which falls back to a
 * bundle named messagebundle under the optional secondary URL and then to a ???key??? marker
 * rather than throwing. Overloads taking several locales first reduce them with getSupportedLocale
 * to the first one the bundle serves, else DEFAULT_LOCALE.
 */
package com.ralnoro.finserv.common.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceBundleUtil
{
  public static final String BEAN_NAME = "resourceBundleUtil";
  
	private static final Logger log = LogManager.getLogger(ResourceBundleUtil.class);
	
	/**
	 * Read once at class load, so later log-level changes do not switch the locale-match debug
	 * messages on or off.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();

  private static final String RESOURCE_FILE_BASENAME = "com.ralnoro.finserv.application-resources-creditfraud";

  public static final Locale DEFAULT_LOCALE = new Locale("en");

  // searched for a "messagebundle" when the key is not found in the main bundle
  public URL secondarySearchLocation = null;
  
  public ResourceBundleUtil setSecondarySearchLocation(final URL url) {
  	this.secondarySearchLocation = url;
  	return this;
  }

  private static Locale getSupportedLocale(Locale locale) {
    // getBundle may resolve to a fallback bundle, so the locale actually loaded is compared with
    // the one asked for: en_US served by an en bundle matches and yields en, while a request that
    // falls back to the base bundle yields null. A missing base bundle makes getBundle throw here,
    // uncaught.
    final Locale bundleLocale = ResourceBundle.getBundle(RESOURCE_FILE_BASENAME, locale).getLocale();
    final boolean match =  isEqual(locale, bundleLocale);
		if (DEBUG)
		{
			if (match)
			{
				log.debug("Locale, " + locale + ", matches supported locale,  " + bundleLocale);
			}
			else
			{
				log.debug("Locale, " + locale + ", does not match supported locale,  " + bundleLocale);
			}
		}
    return match ? bundleLocale : null;
  }

  /**
   * Returns the first supported entry, so candidates should come in preference order; an empty
   * list gives DEFAULT_LOCALE.
   */
  public static Locale getSupportedLocale(final List<Locale> locales) {
    for (final Locale locale : locales) {
      final Locale supportedLocale = getSupportedLocale(locale);
      if (supportedLocale != null) {
        return supportedLocale;
      }
    }
    return DEFAULT_LOCALE;
  }

  public static Locale getSupportedLocale(final Enumeration<Locale> locales) {
    while (locales.hasMoreElements()) {
      final Locale supportedLocale = getSupportedLocale(locales.nextElement());
      if (supportedLocale != null) {
        return supportedLocale;
      }
    }
    return DEFAULT_LOCALE;
  }

  /**
   * Uses the locale as given, without the supported-locale check that the list and enumeration
   * overloads apply.
   */
  public String getString(final String key, final Locale locale) {
    try {
      final ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_FILE_BASENAME, locale);
      return bundle.getString(key);
    } catch (final Exception e) {
      
    	// Any failure of the main lookup, such as a missing key, lands here; the secondary bundle
    	// is tried only when a URL has been set.
    	if(secondarySearchLocation != null) {
    		String msgBundle = "messagebundle";
    		try {
    			// A fresh loader over just that one URL is built on every miss, so messagebundle
    			// is searched there rather than on the application class path.
    			URLClassLoader urlLoader = 
    					new URLClassLoader(new URL[] {this.secondarySearchLocation});  
    			ResourceBundle bundle = 
    					ResourceBundle.getBundle(msgBundle, locale, urlLoader); 
    			String message = bundle.getString(key);
    			return message;

    		} catch (final Exception ex) {

    			if(log.isErrorEnabled()) {
    				log.error(ex.getMessage());
    			}

    		}
    	}
    	
      // Reached with no secondary URL or after the secondary lookup also failed, in which case
      // both errors are logged.
      if(log.isErrorEnabled()) {
        log.error(e.getMessage());
      }
      
      // For a missing key a.b the caller gets ???a.b??? rather than an exception or null.
      return "???" + key + "???"; 
    }
  }

  public String getString(final String key) {
    return getString(key, DEFAULT_LOCALE);
  }

  public String getString(final String key, final Object[] args) {
    final String value = getString(key, DEFAULT_LOCALE);
    return formatValue(value, args);
  }

  public String getString(final String key, final List<Locale> locales) {
    return getString(key, getSupportedLocale(locales));
  }

  public String getString(final String key, final Enumeration<Locale> locales) {
    return getString(key, getSupportedLocale(locales));
  }

  public String getString(final String key, final Object[] args, final Enumeration<Locale> locales) {
    final String value = getString(key, getSupportedLocale(locales));
    return formatValue(value, args);
  }

  public String getString(final String key, final Object[] args, final List<Locale> locales) {
    final String value = getString(key, getSupportedLocale(locales));
    return formatValue(value, args);
  }

  public String getString(final String key, final Object[] args, final Locale locale) {
    // Wrapping the single locale in a list routes it through getSupportedLocale, so an unsupported
    // locale falls back to DEFAULT_LOCALE.
    final List<Locale> locales = new ArrayList<Locale>(1);
    locales.add(locale);
    return getString(key, args, locales);
  }

  private String formatValue(final String value, final Object[] args) {
    String retval = value;
    // Formats only when arguments exist: with the single argument x, Value {0} becomes Value x,
    // while argument-free text keeps MessageFormat syntax such as doubled quotes untouched.
    if (args != null && args.length != 0) {
      retval = MessageFormat.format(value, args);
    }
    return retval;
  }

  /**
   * This function checks to see if supplied locales match. The languages must be equal; if the available locale has no country,
   * it is still considered a match, otherwise the countries must be equal too.
   */
  private static boolean isEqual(final Locale requestLocale, final Locale availableLocale) {
    return
        requestLocale.getLanguage().equals(availableLocale.getLanguage())
            &&
            ("".equals(availableLocale.getCountry()) ||
                requestLocale.getCountry().equals(availableLocale.getCountry()));
  }

  public String getString(final ResourceEntry entry) {

    return getString(entry.getKey(), entry.getArgs());
  }

  public String getString(final ResourceEntry entry, final List<Locale> locales) {

    return getString(entry.getKey(), entry.getArgs(), locales);
  }

  public String getString(final ResourceEntry entry, final Enumeration<Locale> locales) {
    return getString(entry.getKey(), entry.getArgs(), locales);
  }

  public String getString(final ResourceEntry entry, final Locale locale) {
    return getString(entry.getKey(), entry.getArgs(), locale);
  }

}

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

/**
 * Looks up strings in the application resource bundle. A "messagebundle" bundle at
 * secondarySearchLocation is the fallback, and unresolved keys yield "???key???" rather than an
 * exception. The locale helpers are static, while lookups read the instance's
 * secondarySearchLocation.
 */
public class ResourceBundleUtil {

    public final static String BEAN_NAME = "resourceBundleUtil";
    
    private static final Logger log = LogManager.getLogger(ResourceBundleUtil.class);
    /**
     * Read once at class load. Changing the log level later does not enable or disable the debug
     * output in getSupportedLocale.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
        
    /**
     * This is the same base name ResourceFactory uses for getLocalizedString.
     */
    private final static String RESOURCE_FILE_BASENAME = 
        "com.ralnoro.finserv.application-resources-creditfraud";
    
    /** The default locale */
    public final static Locale DEFAULT_LOCALE = new Locale("en");

    /**
     * Optional secondary location searched for the "messagebundle" ResourceBundle
     * when a key is not found in the application resource bundle.
     */
    public URL secondarySearchLocation = null;

    /**
     * Returns this so that configuration can be chained after construction.
     */
    public ResourceBundleUtil setSecondarySearchLocation(final URL url) {
        this.secondarySearchLocation = url;
        return this;
    }
    
    /**
     * Return a supported <code>Locale</code> based on
     * the application resource bundle.
     * The matching criterion that is used
     * is that the language and country
     * parts must match, or that the country part of the supported Locale
     * be the empty String.
     * 
     * @param locale the requested Locale object
     * @return a supported Locale, or null if there is no match
     */
    private static Locale getSupportedLocale( final Locale locale )
    {
        // getBundle never fails just because a locale is unsupported; it falls back to a less
        // specific bundle, the default locale or the base bundle. The locale of the returned
        // bundle shows which one was chosen. MissingResourceException propagates only when no
        // bundle exists at all.
        Locale bundleLocale =
            ResourceBundle.getBundle( RESOURCE_FILE_BASENAME, locale ).getLocale();

        // This check is what detects the fallback. For example, requesting "en_US" when only an
        // "en" bundle exists matches, while requesting "fr" receives a non-French bundle and does
        // not match.
        final boolean match = isEqual( locale, bundleLocale );

        if ( DEBUG )
        {
            if ( match )
            {
                log.debug( "Locale, " + locale
                        + ", matches supported locale,  " + bundleLocale );
            }
            else
            {
                log.debug( "Locale, " + locale
                        + ", does not match supported locale,  " + bundleLocale );
            }
        }

        // null tells the list and enumeration overloads to try the next candidate.
        return ( match ) ? bundleLocale : null;
    }

    /**
     * Return a supported <code>Locale</code> based
     * on the Locales in a List.  It iterates over the list
     * of locales and tries to match one with a locale 
     * contained in the application resource bundle and it
     * returns the first match or the default if no match occurs.
     * <p/>
     * The matching criterion that is used
     * is that the language and country
     * parts must match, or that the country part of the supported Locale
     * is the empty String.
     * 
     * @param locales the List of locales
     * @return a supported Locale.
     */
    public static Locale getSupportedLocale( final List< Locale > locales )
    {
        // The first supported locale in list order wins. An empty list gives DEFAULT_LOCALE, and a
        // null list throws NullPointerException.
        for ( final Locale locale : locales )
        {
            final Locale supportedLocale = getSupportedLocale( locale );

            if ( supportedLocale != null )
            {
                return supportedLocale;
            }
        }

        return DEFAULT_LOCALE;
    }

    /**
     * Return a supported <code>Locale</code> based
     * on the Locales in an Enumeration.  It iterates over the Enumeration
     * of locales and tries to match one with a locale 
     * contained in the application resource bundle and it
     * returns the first match or the default if no match occurs.
     * <p/>
     * The matching criterion that is used
     * is that the language and country parts must match,
     * or that the country part of the supported Locale
     * is the empty String.
     * 
     * @param locales the Enumeration of locales
     * @return a supported Locale.
     */
    public static Locale getSupportedLocale( final Enumeration< Locale > locales )
    {
        // The enumeration is consumed only up to the first match. An exhausted or empty
        // enumeration gives DEFAULT_LOCALE.
        while ( locales.hasMoreElements() )
        {
            final Locale supportedLocale = getSupportedLocale( locales.nextElement() );

            if ( supportedLocale != null )
            {
                return supportedLocale;
            }
        }

        return DEFAULT_LOCALE;
    }

    /**
     * Return the value for the specified key.
     * 
     * @param key the specified key
     * @param locale the locale for this value
     * @return the value for the specified key, or "???key???" if not found.
     */
    public String getString(final String key, final Locale locale) {
        try {
            // locale is passed straight to getBundle without support negotiation, so its fallback
            // rules decide which bundle answers.
            final ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_FILE_BASENAME, locale);

            return bundle.getString(key);
        }
        catch (final Exception e) {
            if (secondarySearchLocation != null) {
                try {
                    // URLClassLoader(URL[]) uses the system classloader as parent, so a
                    // "messagebundle" on the classpath can also answer.
                    final URLClassLoader urlLoader = new URLClassLoader(new URL[] {secondarySearchLocation});
                    final ResourceBundle bundle = ResourceBundle.getBundle("messagebundle", locale, urlLoader);

                    String message = bundle.getString(key);
                    return message;
                }
                catch (final Exception ex) {
                    // The secondary failure is logged, then the primary failure below, before the
                    // placeholder is returned.
                    if (log.isErrorEnabled()) log.error(ex.getMessage());
                }
            }

            if (log.isErrorEnabled()) log.error(e.getMessage());

            // Example: the key "a.b" becomes "???a.b???", so a missing text shows up on screen
            // instead of raising an exception.
            return "???" + key + "???";
        }
    }

    /**
     * @param key The key to lookup
     * @return The value for this key, or "???key???" if the key is not in the ResourceBundle.
     */
    public String getString(final String key) {
        // This uses DEFAULT_LOCALE ("en"), not the JVM default locale.
        return getString(key, DEFAULT_LOCALE);
    }

    /**
     * Like getString(key, locale) except we will use arg replacement 
     * 
     * @param key The key to use, it will be a key that points to a tagged
     *            value in the resource bundle.
     * @param args arguments of {0}={0} to replace  
     * @return the formatted value
     */
    public String getString(final String key, final Object [] args) {
        // A "???key???" placeholder is also passed through MessageFormat when args are given.
        final String value = getString(key, DEFAULT_LOCALE);

        return formatValue(value, args);
    }

    /**
     * Return the value for the specified key.
     * 
     * @param key the specified key
     * @param locales a List of locales to try.  The first supported one will be used.
     * @return the value for the specified key, or
     * "???key???" if not found.
     */
    public String getString( final String key, final List<Locale> locales ) {
        // Unsupported locales in the list are skipped; if none is supported, DEFAULT_LOCALE is
        // used.
        return getString(key, getSupportedLocale(locales));
    }

    /**
     * Return the value for the specified key.
     * 
     * @param key the specified key
     * @param locales an Enumeration of locales to try.  The first supported one will be used.
     * @return the value for the specified key, or
     * ???key??? if not found.
     */
    public String getString(final String key, final Enumeration<Locale> locales) {
        return getString(key, getSupportedLocale(locales));
    }
    
    
    /**
     * Return the formatted value for the specified key.
     * 
     * @param key the specified key
     * @param args arguments of {0}={0} to replace  
     * @param locales an Enumeration of locales to try.  The first supported one will be used.
     * @return the value for the specified key, or
     * ???key??? if not found.
     */
    public String getString(final String key, final Object [] args, Enumeration<Locale> locales) {
        final String value = getString(key, getSupportedLocale(locales));

        return formatValue(value, args);
    }

    
    
    /**
     * Get a string associated with with a key and perform replaceent upon the
     * string by means of the args parameter.
     * 
     * @param key The key to use, it will be a key that points to a tagged
     *            value in the resource bundle.
     * @param args arguments of {0}={0} to replace  
     * @param locales a List of locales to try.  The first supported one will be used.
     * @return the formatted value
     */
    public String getString(final String key, final Object [] args, final List<Locale> locales) {
        final String value = getString(key, getSupportedLocale(locales));

        return formatValue(value, args);
    }
    
    /**
     * Like getString(key, locale) except we will use arg replacement 
     * 
     * @param key The key to use, it will be a key that points to a tagged
     *            value in the resource bundle.
     * @param args arguments of {0}={0} to replace  
     * @param locale The locale of the bundle to lookup 
     * @return the formatted value
     */
    public String getString(final String key, final Object [] args, final Locale locale) {
        // The locale goes through getSupportedLocale, so an unsupported locale becomes
        // DEFAULT_LOCALE. getString(key, locale), by contrast, hands the locale to getBundle
        // directly.
        final List<Locale> locales = new ArrayList<Locale>(1);
        locales.add(locale);

        return getString(key, args, locales);
    }

    /**
     * Format the String with the args.  If no args, then don't format
     * 
     * @param value The value as a MessageFormat safe String
     * @param args The args to use for replacement in the String
     * @return The formatted String
     */
    private String formatValue(final String value, final Object [] args) {
        // Without args the value is returned untouched, so quotes and braces stay literal. With
        // args, MessageFormat rules apply: "it''s {0}" with {"x"} gives "it's x", and a malformed
        // pattern throws IllegalArgumentException.
        if (args == null || args.length == 0) {
            return value;
        }
        
        return MessageFormat.format(value, args);
    }

    
    /* ------------------------------------------------------------ */
    /**
     * Whether the two locales are sufficiently equal.
     * @param requestLocale The Locale requested by the user
     * @param availableLocale the Locale that is available
     * @return true if they are equal
     */
    private static boolean isEqual(final Locale requestLocale, final Locale availableLocale) {
        
        // Language must match. The country must match too, unless the available locale has none.
        // en_US against en is true, en_US against en_GB is false, and en against en_US is false.
        return (requestLocale.getLanguage().equals(availableLocale.getLanguage()) &&
               (("").equals(availableLocale.getCountry()) || 
               requestLocale.getCountry().equals(availableLocale.getCountry())));
    }

    /**
     * Allows us to chain up to ResourceBundleUtil if we wish.
     * 
     * @param resource
     * @return The value for the entry's key
     */
    public String getString(final ResourceEntry resource) {
        // The args in ResourceEntry are formatted only when non-null and non-empty.
        return getString(resource.getKey(), resource.getArgs());    
    }
    
       
    /**
     * Allows us to chain up to ResourceBundleUtil if we wish.
     * 
     * @param resource
     * @return The value for the entry's key
     */
    public String getString(final ResourceEntry resource, final List<Locale> locales) {
        return getString(resource.getKey(), resource.getArgs(), locales);    
    }

    
    
    /**
     * Allows us to chain up to ResourceBundleUtil if we wish.
     * 
     * @param resource
     * @return The value for the entry's key
     */
    public String getString(final ResourceEntry resource, final Enumeration<Locale> locales) {
        return getString(resource.getKey(), resource.getArgs(), locales);    
    }

    
    
    /**
     * Allows us to chain up to ResourceBundleUtil if we wish.
     * 
     * @param resource
     * @return The value for the entry's key
     */
    public String getString(final ResourceEntry resource, final Locale locale) {
        // Goes through the single-locale List path, so an unsupported locale falls back to
        // DEFAULT_LOCALE.
        return getString(resource.getKey(), resource.getArgs(), locale);    
    }
    
    
}

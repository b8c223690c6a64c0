package com.ralnoro.finserv.common.util;

import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A neat object that will hold a key for us and an argument array for Java MessageFormat.
 * 
 */
public class ResourceEntry {
    
    private static final Logger logger = LogManager.getLogger(ResourceEntry.class);

    private String _key;
    private Object [] _args; 
    
    
    
    public ResourceEntry(final String key)
    {
        // The cast selects the two-argument constructor. Null args mean the looked-up value is
        // returned without MessageFormat formatting.
        this(key, (String[])null);
    }
    
    
    public ResourceEntry(final String key, final String [] args)
    {
        _key = key;
        // The array is stored as given, so later changes by the caller are visible through
        // getArgs().
        _args = args;
      
    }
    
    

    public String getKey() {
        return _key;
    }
    
    
    
    public Object [] getArgs() {
        return _args;
    }
    
    


    /**
     * The text of this entry from the application resource bundle, formatted with the args.
     */
    public String getValue() {
        return new ResourceBundleUtil().getString(this);
    }

    public String getValue(final Locale locale) {
        return new ResourceBundleUtil().getString(this, locale);
    }

    public String getValue(final List<Locale> locales) {
        return new ResourceBundleUtil().getString(this, locales);
    }

    public String getValue(final Enumeration<Locale> locales) {
        return new ResourceBundleUtil().getString(this, locales);
    }

}

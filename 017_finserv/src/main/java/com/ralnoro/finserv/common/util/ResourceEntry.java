package com.ralnoro.finserv.common.util;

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
    
    


}

package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * SpringDynamicPropertyPathLoader
 * A Spring bean that stands in-front of a Map so that PropertyPathFactoryBeans can be used to retrieve
 * dynamic property paths.  It inverts the original behavior by mocking out Map.get() so that the Property Path
 * can call the DAO to load any property at will.
 * 
 *  Although the Map.get() takes anysingle string and returns any object, SpringDynamicProperty limits
 *  properties in two ways.  
 *  	1) The command used to pull might be prefixed (i.e. get)
 *  	2) Commands ending in "list" are retrieved as lists, while others are retrieved as singles 
 */
public class SpringDynamicPropertyPathLoader {
    /**
     * matches() requires the whole name to be word characters ending in "list" in any case.
     * "ruleList" matches, while "list" alone and "a.list" do not.
     */
    private static final Pattern RETRIEVE_LIST_PATTERN = Pattern.compile("\\w+[Ll][Ii][Ss][Tt]$");
    
    // Set within the Spring configuration
    private DAO _dao;
    
    private final Map _callbackMap;
    private String _prefix = "get";
    
    /**
     * The unmodifiable wrapper forwards get to CallbackMap and rejects writes. The backing HashMap
     * stays empty, so size, containsKey and iteration see nothing; only get loads values.
     */
    public SpringDynamicPropertyPathLoader() {
        /* Build an unmodifiableMap to sit in-front of a HashMap.
         * Overrides the Map.get(String) so it can intercept Spring requests and load
         * the value through the DAO.
         */
        _callbackMap = Collections.unmodifiableMap(new CallbackMap());
    }
  
    /**
     * setDAO
     */
    public void setDAO(DAO dao) {
        _dao = dao;
    } 
    
    
    /**
     * A null or empty prefix makes loadProperty use the property name itself as the DAO command.
     */
    public void setCommandPrefix(String prefix) {
        _prefix = prefix;
    }
    
    /**
     * getProperties()
     * Returns a local, unmodifiableMap so that Spring PropertyPath
     * can reference the underlying Property Map
     */
    public Map getProperties() {
        return _callbackMap;
    }
    
    protected Object loadProperty(String propertyName) {
        if (null == propertyName) return null;
        
        // command execution method per type
        boolean retrieveList = RETRIEVE_LIST_PATTERN.matcher(propertyName).matches();
        
        // prefix all properties
        StringBuffer command = new StringBuffer();
        if (!StringUtil.isEmpty(_prefix)) {
            // For example, property "ruleList" with prefix "get" becomes command "getRuleList".
            // List detection uses the property name, not the command.
            command.append(_prefix).append(StringUtils.capitalize(propertyName));
        } else {
            command.append(propertyName);
        }
        // The DAO is called with null arguments; the command name alone selects the query.
        Object value = retrieveList ? _dao.retrieveList(command.toString(), null) : _dao.retrieve(command.toString(), null);
        return value;
        
    }
    
    /**
     * CallbackMap
     * Overrides the get(String) with a call to the configured DAO.
     */
    private class CallbackMap extends HashMap {
        public CallbackMap() { super(0);}
        
        /**
         * Every lookup goes to the DAO; nothing is cached. Non-String keys are converted with
         * toString.
         */
        public Object get(Object key) {
            if (null == key) return null;
            return loadProperty(key.toString());
        }
    }

}

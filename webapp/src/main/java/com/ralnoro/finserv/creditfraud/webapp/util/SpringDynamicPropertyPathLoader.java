/*
 * Exposes a read-only map whose lookups each run a fresh DAO query named after the key, with no
 * caching. The DAO and the optional command prefix come from the setters, which must run before
 * any lookup; the prefix defaults to "get".
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SpringDynamicPropertyPathLoader
{
    public SpringDynamicPropertyPathLoader()
    {
    }
    
    public void setDAO(DAO dao)
    {
        _dao = dao;
    }
    
    public void setCommandPrefix(String prefix)
    {
        _prefix = prefix;
    }
    
    public Map getProperties()
    {
        return _callbackMap;
    }

    /**
     * The command is the prefix plus the key with its first letter capitalized. "currencyList"
     * becomes "getCurrencyList" and runs getAll, while "rate" becomes "getRate" and runs get. An
     * empty prefix leaves the key as is.
     */
    protected Object loadProperty(String propertyName)
    {
        if (propertyName == null) return null;
        
        boolean retrieveList = RETRIEVE_LIST_PATTERN.matcher(propertyName).matches();
        
        StringBuffer command = new StringBuffer();
        if (!StringUtil.isEmpty(_prefix))
        {
            command.append(_prefix).append(StringUtils.capitalize(propertyName));
        }
        else
        {
            command.append(propertyName);
        }
        Object value = retrieveList ? _dao.getAll(command.toString(), null, Object.class) : _dao.get(command.toString(), null, Object.class);
        return value;
    }
    
    private class CallbackMap extends HashMap
    {
        public CallbackMap()
        {
            super(0);
        }
        
        @Override
        public Object get(Object key)
        {
            if (key == null) return null;
            return loadProperty(key.toString());
        }
    }
    
    /**
     * Must match the whole key, with at least one word character before a case-insensitive "list"
     * ending, so "userList" matches but "list" and "user-list" do not.
     */
    private static final Pattern RETRIEVE_LIST_PATTERN = Pattern.compile("\\w+[Ll][Ii][Ss][Tt]$");
    
    private DAO _dao;
    /**
     * The unmodifiable wrapper still forwards get to CallbackMap, so lookups reach loadProperty
     * while puts are refused. The map holds no entries, so size and iteration show nothing.
     */
    private final Map _callbackMap = Collections.unmodifiableMap(new CallbackMap());
    private String _prefix = "get";
}

package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ibatis.common.logging.Log;
import com.ibatis.common.logging.LogFactory;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Hex;

/**
 * Cache containing sensitive data for a single request. This cache is used to avoid 
 * requests from having to include sensitive data (and with personally identifiable data)
 * in request parameters.
 */
public class SensitiveDataRequestCache implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private static final Log log = LogFactory.getLog(SensitiveDataRequestCache.class);
    
    /**
     * Read once at class load; changing the log level later does not turn the size logging on or
     * off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    
    /**
     * The session attribute key is the fully qualified class name, so moving or renaming the class
     * changes the key.
     */
    public static final String SESSION_NAME = SensitiveDataRequestCache.class.getName();
    
    /**
     * Sixteen random bytes encode to a 32-character hex key.
     */
    private static final int TOKEN_SIZE = 16;
    
    /**
     * Map containing a map of sensitive data, the top level map is keys by a token.
     */
    private Map<String,Map<String,String>> _sensitiveDataCache;
    
    private SecureRandom _tokenGenerator;
    
    public SensitiveDataRequestCache() {
        _sensitiveDataCache = new HashMap<String,Map<String,String>>();
        try {
            // The token generator is seeded explicitly with 20 bytes from a separate instance
            // before its first nextBytes call.
            SecureRandom seedGenerator = SecureRandom.getInstance("SHA1PRNG");
            byte[] seed = seedGenerator.generateSeed(20);
            _tokenGenerator = SecureRandom.getInstance("SHA1PRNG");
            _tokenGenerator.setSeed(seed);
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new IllegalStateException("Cannot initalize token generator",e);
        }
    }
    
    
    public Map<String,String> getSensitiveData(String key) {
        return _sensitiveDataCache.get(key);
    }
    
    /**
     * Add map containing senstive data. A key to access this map will be returned.
     * 
     * @param sensitiveData map containing sensitive data
     * @return key that can be used to retrieve the map
     */
    public String addSensitiveData(Map<String,String> sensitiveData) {
        
        // Each call adds a new entry, and entries are removed only by clearSensitiveData, so the
        // cache grows until it is cleared.
        byte[] token = new byte[TOKEN_SIZE];
        _tokenGenerator.nextBytes(token);
        String key = String.valueOf(Hex.encodeHex(token));
        // A repeated key would replace the earlier map.
        _sensitiveDataCache.put(key,sensitiveData);
        if(DEBUG) {
            log.debug("Sensitive Data Cache Size:  " + _sensitiveDataCache.size());
        }
        return key;
    }
    
    /**
     * Removes all entries from stored in the cache.
     */
    public void clearSensitiveData() {
        _sensitiveDataCache.clear();
        if(DEBUG) {
            log.debug("Sensitive Data Cache Size:  " + _sensitiveDataCache.size());
        }
    }
    
    /**
     * Utility method that returns a map containing sensitive data for a requested where 
     * that map has been previously added to the cache.
     * 
     * @param sensitiveDataKey - key associated with the map containing requested sensitive
     *                           data
     * @param session - session that data where sensitive data has been previously saved
     * @return map containing sensitive data or null, if one could not be found
     */
    public static Map<String,String> getSensitiveData(String sensitiveDataKey,HttpSession session) {
        // Returns null when there is no session, no cache or no entry for the key; the cache is
        // never created here.
        Map<String,String> sensitiveData = null;
        if(session != null) {
            SensitiveDataRequestCache cache = (SensitiveDataRequestCache)session.getAttribute(SensitiveDataRequestCache.SESSION_NAME);
            if(cache != null) {
                sensitiveData = cache.getSensitiveData(sensitiveDataKey);
            }
        }
        return sensitiveData;
    }
    
    /**
     * Utility method used to clear a session of cached sensitive data.
     * 
     * @param session HttpSession containing cache to be cleared.
     */
    public static void clearSensitiveData(HttpSession session) {
        // Does nothing when the session or the cache is absent.
        if(session != null) {
            SensitiveDataRequestCache cache = (SensitiveDataRequestCache)session.getAttribute(SensitiveDataRequestCache.SESSION_NAME);
            if(cache != null) {
                cache.clearSensitiveData();
            }
        }
    }

}

/*
 * A per-session holder that maps random hexadecimal tokens to maps of string data.
 * addSensitiveData stores a map under a freshly generated token and returns it, getSensitiveData
 * looks the token up, and clearSensitiveData removes every entry. The static helpers find the
 * instance in an HttpSession under SESSION_NAME and return null or do nothing when the session or
 * cache is absent.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SensitiveDataRequestCache implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(SensitiveDataRequestCache.class);
    /**
     * Captured once at class load, so later log level changes do not affect the cache size
     * logging.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    /**
     * Callers must store the instance under this fully qualified class name for the static helpers
     * to find it.
     */
    public static final String SESSION_NAME = SensitiveDataRequestCache.class.getName();
    /**
     * 16 bytes encode to a 32-character hex key.
     */
    private static final int TOKEN_SIZE = 16;
    
    private Map<String, Map<String, String>> _sensitiveDataCache = new HashMap<String, Map<String, String>>();
    
    private SecureRandom _tokenGenerator;
    
    public SensitiveDataRequestCache() {
        try {
            // Create token generator
            //   Seed length is the current time in milliseconds mod 32,
            //   raised to at least TOKEN_SIZE bytes
            long ct = System.currentTimeMillis();
            // ct % 32 lies in 0..31, and values below 16 get 16 added, so numBytes is 16..31; for
            // example, a remainder of 7 gives 23.
            int numBytes = (int)(ct % 32);
            if ( numBytes < TOKEN_SIZE ) {
                numBytes += TOKEN_SIZE;
            }
            SecureRandom seedGenerator = SecureRandom.getInstance("SHA1PRNG");
            byte[] seed = seedGenerator.generateSeed(numBytes);
            // A second SHA1PRNG produces the tokens and is seeded with the first generator's seed
            // bytes before any nextBytes call.
            _tokenGenerator = SecureRandom.getInstance("SHA1PRNG");
            _tokenGenerator.setSeed(seed);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Construction fails outright if SHA1PRNG is unavailable.
            throw new IllegalStateException("Cannot initalize token generator", e);
        }
    }
    
    public Map<String, String> getSensitiveData(String key) {
        // Returns null for an unknown or cleared key.
        return _sensitiveDataCache.get(key);
    }
    
    public String addSensitiveData(Map<String, String> sensitiveData) {
        byte[] token = new byte[TOKEN_SIZE];
        _tokenGenerator.nextBytes(token);
        // encodeHex yields two lowercase hex characters per byte.
        String key = String.valueOf(Hex.encodeHex(token));
        
        // put replaces any existing entry with the same key; there is no check for a repeated
        // token.
        _sensitiveDataCache.put(key, sensitiveData);
        if (DEBUG) {
            log.debug("Sensitive Data Cache Size:  " + _sensitiveDataCache.size());
        }
        return key;
    }
    
    public void clearSensitiveData() {
        // Every previously returned key stops resolving after this call.
        _sensitiveDataCache.clear();
        if (DEBUG) {
            log.debug("Sensitive Data Cache Size:  " + _sensitiveDataCache.size());
        }
    }

    //Static Utility Methods
    
    public static Map<String, String> getSensitiveData(String sensitiveDataKey, HttpSession session) {
        if ( session != null ) {
            // The cast requires anything stored under SESSION_NAME to be a
            // SensitiveDataRequestCache.
            SensitiveDataRequestCache cache = (SensitiveDataRequestCache)session.getAttribute(SESSION_NAME);
            if ( cache != null ) {
                return cache.getSensitiveData(sensitiveDataKey);
            }
        }
        return null;
    }
    
    public static void clearSensitiveData(HttpSession session) {
        if ( session != null ) {
            SensitiveDataRequestCache cache = (SensitiveDataRequestCache)session.getAttribute(SESSION_NAME);
            if ( cache != null ) {
                cache.clearSensitiveData();
            }
        }
    }
    
}

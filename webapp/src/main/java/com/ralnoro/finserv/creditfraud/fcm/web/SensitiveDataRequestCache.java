/*
 * Keeps maps of sensitive values in an HTTP session, each reachable only through a random hex key
 * that is returned when the map is stored. The static helpers find the instance under the
 * attribute SESSION_NAME, and they return null or do nothing when the session or the cache is
 * absent. Keys come from a SHA1PRNG generator that is seeded once per instance.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SensitiveDataRequestCache implements Serializable {

	private static final long serialVersionUID = 1L;	
	private static final Log log = LogFactory.getLog(SensitiveDataRequestCache.class);
	private static final boolean DEBUG = log.isDebugEnabled();

	public static final String SESSION_NAME =  SensitiveDataRequestCache.class.getName();
	/**
	 * 16 random bytes encode to a 32-character hex key.
	 */
	private static final int TOKEN_SIZE = 16;


	private Map<String,Map<String, String>> _sensitiveDataCache = new HashMap<String, Map<String, String>>();


	/**
	 * the token generator
	 */
	private SecureRandom _tokenGenerator;

	public SensitiveDataRequestCache()
	{
		try{
			// Use a separate generator to provide an appropriate sized seed for the second
			// generator
			SecureRandom seedGenerator = SecureRandom
				.getInstance("SHA1PRNG");
			// Twenty bytes from generateSeed are given to the second generator before it produces
			// any output.
			byte[] seed = seedGenerator.generateSeed(20);

			// Use the seed for the final token generator.
			_tokenGenerator = SecureRandom.getInstance("SHA1PRNG");
			_tokenGenerator.setSeed(seed);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new IllegalStateException("Cannot initalize token generator", e);
		}

	}

	public Map<String, String> getSensitiveData(String key)
	{
		// Returns null for a key that is unknown or has been cleared.
		return _sensitiveDataCache.get(key);
	}

	public String addSensitiveData(Map<String, String> sensitiveData)
	{
		byte[] token = new byte[TOKEN_SIZE];
		_tokenGenerator.nextBytes(token);
		String key = String.valueOf(Hex.encodeHex(token));
		// The only removal here is clearSensitiveData, which drops every entry at once; a repeated
		// key would replace the earlier map.
		_sensitiveDataCache.put(key, sensitiveData);
		if (DEBUG)
			log.debug("Sensitive Data Cache Size:  "+_sensitiveDataCache.size());
		return key;
	}

	public void clearSensitiveData()
	{
		_sensitiveDataCache.clear();
		if (DEBUG)
			log.debug("Sensitive Data Cache Size:  "+_sensitiveDataCache.size());
	}
	
	public static Map<String, String> getSensitiveData(String sensitiveDataKey, HttpSession session)
	{
		if (session != null)
		{
			SensitiveDataRequestCache cache = (SensitiveDataRequestCache)session.getAttribute(SESSION_NAME);
			if (cache != null)
			{
				return cache.getSensitiveData(sensitiveDataKey);
			}
		}
		
		return null;
	}
	
	public static void clearSensitiveData(HttpSession session)
	{
		if (session != null)
		{
			SensitiveDataRequestCache cache = (SensitiveDataRequestCache)session.getAttribute(SESSION_NAME);
			if (cache != null)
			{
				cache.clearSensitiveData();
			}
		}
	}
}

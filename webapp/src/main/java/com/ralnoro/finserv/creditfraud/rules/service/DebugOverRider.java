/*
 * Looks up optional debug override values from a "debug" resource bundle, loaded lazily on the
 * first call. tryCount is set to 1 before loading, so a missing bundle is never retried and every
 * later lookup returns null.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DebugOverRider {
	
	// handle access to debug properties file
	private static ResourceBundle bundle=null;
	private static int tryCount=0;
	private final static Logger log = LogManager.getLogger("DebugOverRider");

	//*****************************************************************************************
	//**  getProperty
	//**
	//**  Return debug overrides (if the resources file exists)
	//**
	//*****************************************************************************************
	public synchronized static String getProperty(String propertyName) {
		if(tryCount==0 && bundle==null) {
			tryCount++;
			try {
				bundle=ResourceBundle.getBundle("debug");
				log.warn("Using debug override parms from debug_en.properties");
			} catch (Throwable th) {
				if(log.isDebugEnabled())
					log.debug("Exception attempting to access resources in debug_en.properties: "+ th);
			}
		}
		
		String value=null;
		try {
			// A missing key throws MissingResourceException, logged at debug level, leaving the
			// result null.
			value=(bundle==null ? null : bundle.getString(propertyName));
		} catch (Throwable th) {
			if(log.isDebugEnabled())
				log.debug("No debug property " + propertyName + " "+th);
		}
		value=(value==null ? null : value.trim());
		if(value != null) {
			// Names containing "password" in any case are logged only in disguised form; the
			// returned value is trimmed, not disguised.
			if(!propertyName.toLowerCase().contains("password"))
				log.warn("Using \""+value+"\" for debug property "+propertyName);
			else
				log.warn("Using \""+RuleAbstractTest.getDisguisedPassword(value)+"\" for debug property "+propertyName);
		}
		return value;
	}

}

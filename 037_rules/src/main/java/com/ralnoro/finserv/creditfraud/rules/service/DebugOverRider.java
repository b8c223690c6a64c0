/*
 * Looks up optional override values in a resource bundle named debug, which is loaded lazily under
 * the class lock. A missing bundle or key yields null. A value that is found is trimmed and
 * logged, with password-named properties shown disguised.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DebugOverRider
{

	public synchronized static String getProperty(String propertyName)
	{
		// tryCount limits the bundle load to a single attempt, so a missing bundle is not retried
		// on later calls.
		if (tryCount == 0 && bundle == null)
		{
			tryCount++;
			try
			{
				bundle = ResourceBundle.getBundle("debug");
				log.warn("Using debug override parms from debug_en.properties");
			}
			catch (Throwable th)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Exception attempting to access resources in debug_en.properties: " + th);
				}
			}
		}
		
		String value = null;
		try
		{
			value = (bundle == null) ? null : bundle.getString(propertyName);
		}
		catch (Throwable th)
		{
			if (log.isDebugEnabled())
			{
				log.debug("No debug property " + propertyName + " " + th);
			}
		}
		
		value = value == null ? null : value.trim();
		if (value != null)
		{
			// Names containing password in any letter case are logged only in disguised form.
			if  (!propertyName.toLowerCase().contains("password"))
			{
				log.warn("Using \"" + value + "\" for debug property " + propertyName);
			}
			else
			{
				log.warn("Using \"" + RuleAbstractTest.getDisguisedPassword(value) + "\" for debug property " + propertyName);
			}
		}
		
		return value;
	}

	private static ResourceBundle bundle = null;
	private static int tryCount = 0;
	private static final Log log = LogFactory.getLog("DebugOverRider");
}

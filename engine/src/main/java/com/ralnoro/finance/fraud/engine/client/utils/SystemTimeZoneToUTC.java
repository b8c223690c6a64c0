package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;

import java.util.TimeZone;

import org.apache.log4j.Logger;

public class SystemTimeZoneToUTC
{
	// set once the JVM timezone has been checked/switched to UTC.
	private static boolean	doneOnce;

	/**
	 * This is synchronized, so the timezone check and switch run exactly once per JVM, on the
	 * first call.
	 */
	public synchronized static Logger getLogger(Class<?> loggerClass)
	{
		// on first use, ensures that the JVM default timezone is UTC: either
		// 'user.timezone' is already UTC, or it is unset and the default is
		// switched to UTC here.
		String userTZ = System.getProperty("user.timezone");
		TimeZone utc = TimeZone.getTimeZone("UTC");
		Logger logger = Logger.getLogger(loggerClass);
		if (doneOnce)
		{
			return logger;
		}
		doneOnce = true;
		assert System.getProperty("user.timezone") != null;
		// This captures the original default before setDefault(), so its ID and offset can be
		// logged afterwards.
		TimeZone defaultTZ = TimeZone.getDefault();
		// A non-blank user.timezone is accepted only if it already made the default UTC. Anything
		// else fails startup.
		if (userTZ != null && !userTZ.trim().isEmpty())
		{
			if (!defaultTZ.equals(utc))
			{
				throw new ConfigurationException(
					"The 'user.timezone' system property must be 'UTC' or remain unset (to use local timezone for logging). user.timezone='"
						+ userTZ
						+ "'");
			}
			logger.info("System/Log4j timezone is 'UTC'.");
			return logger;
		}
		TimeZone.setDefault(utc);
		logger.info("System timezone set to 'UTC'.");

		// log the offset of the timezone we're deviating from
		long millis = defaultTZ.getOffset(System.currentTimeMillis());
		String sign = millis >= 0 ? "+" : "-";
		millis = Math.abs(millis);
		// Example: an offset of 19800000 ms gives 5 hours, 30 minutes, "+05:30". An offset of
		// -18000000 ms gives "-05:00".
		long hours = millis / 3600000;
		long minutes = (millis % 3600000 / 60000);
		String offset = String.format("%s%02d:%02d", sign, hours, minutes);
		logger.info("Log4j timezone is '" + defaultTZ.getID() + "' (currently UTC " + offset + ").");
		return logger;
	}
}

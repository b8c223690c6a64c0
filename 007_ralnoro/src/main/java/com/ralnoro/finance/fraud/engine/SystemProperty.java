/*
 * Reads engine settings from JVM system properties, falling back to a built-in default and noting
 * whether the default was used. Loading the enum logs each setting as key='value', at DEBUG when
 * defaulted and at INFO when set explicitly.
 */
package com.ralnoro.finance.fraud.engine;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public enum SystemProperty
{
	OSE_LOOPBACK_METADATA_URL("engine.sas.loopback.metadata.url", "/loopback_sas_metadata_04.04.03.txt");

	public final String key;
	public final String value;
	public final boolean isDefault;

	static
	{
		Logger logger = Logger.getLogger(SystemProperty.class);
		for (SystemProperty p : values())
		{
			Level lvl = p.isDefault ? Level.DEBUG : Level.INFO;
			if (logger.isEnabledFor(lvl))
				logger.log(lvl, p);
		}
	}

	private SystemProperty(String key, String dflt)
	{
		this.key = key;
		this.isDefault = System.getProperty(key) == null;
		this.value = System.getProperty(key, dflt);
	}

	@Override
	public String toString()
	{
		return key + "='" + value +'\'';
	}
}

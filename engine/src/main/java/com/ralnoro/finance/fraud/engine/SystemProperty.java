/*
 * Reads each constant's value from a JVM system property once, when the enum loads, and falls back
 * to a default. It logs every property at INFO when set explicitly, or at DEBUG when defaulted.
 */
package com.ralnoro.finance.fraud.engine;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public enum SystemProperty {
	OSE_LOOPBACK_METADATA_URL("engine.sas.loopback.metadata.url", "/loopback_sas_metadata_04.03.08.txt");

	public final String key;
	public final String value;
	public final boolean isDefault;

	SystemProperty(String key, String dflt) {
		this.key = key;
		this.isDefault = System.getProperty(key) == null;
		this.value = System.getProperty(key, dflt);
	}

	static {
		final Logger logger = Logger.getLogger(SystemProperty.class);
		for (SystemProperty p : values()) {
			Level lvl = p.isDefault ? Level.DEBUG : Level.INFO;
			if (logger.isEnabledFor(lvl)) {
				logger.log(lvl, p);
			}
		}
	}

	public boolean booleanValue() {
		// A null value gives false, as does any text other than "true" ignoring case.
		return value == null ? false : Boolean.parseBoolean(value);
	}

	@Override
	public String toString() {
		return key + "='" + value + "'";
	}
}

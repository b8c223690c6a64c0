/*
 * Holds compression settings whose defaults come from java.util.zip.Deflater: enabled, raw no-wrap
 * output, the fastest level and the default strategy.
 */
package com.ralnoro.finance.fraud.engine.meh.redis;

class FlaterConfig {
	boolean enabled 		= true;
	boolean noWrap 			= true;
	int encodeLevel 		= java.util.zip.Deflater.BEST_SPEED;
	int encodeStrategy 		= java.util.zip.Deflater.DEFAULT_STRATEGY;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Values are stored as given, with no range check.
	 */
	public void setEncodeLevel(int encodeLevel) {
		this.encodeLevel = encodeLevel;
	}

	public void setEncodeStrategy(int encodeStrategy) {
		this.encodeStrategy = encodeStrategy;
	}

	public void setNoWrap(boolean noWrap) {
		this.noWrap = noWrap;
	}

}

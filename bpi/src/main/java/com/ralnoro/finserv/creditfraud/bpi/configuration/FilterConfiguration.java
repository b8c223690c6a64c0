/*
 * Forwards every Configuration getter unchanged to a wrapped configuration. A subclass then
 * overrides only the values it alters and inherits the rest from the base.
 */
package com.ralnoro.finserv.creditfraud.bpi.configuration;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.BatchWindowDescriptor;

import java.io.File;
import java.util.List;

public abstract class FilterConfiguration implements Configuration {
	
	/**
	 * Wrapped configuration that answers every getter not overridden. The constructor does not
	 * check it for null, so a null base fails only at the first getter call.
	 */
	private Configuration baseConfig;
	
	public FilterConfiguration(Configuration baseConfig) {
		this.baseConfig = baseConfig;
	}
	
	public int getCheckpointRecordCount() {
		return baseConfig.getCheckpointRecordCount();
	}

	public String getOSEHost() {
		return baseConfig.getOSEHost();
	}

	public int getOSEPort() {
		return baseConfig.getOSEPort();
	}

	public int getTelnetPort() {
		return baseConfig.getTelnetPort();
	}

	public int getSleepTimeInSeconds() {
		return baseConfig.getSleepTimeInSeconds();
	}

	public File getTransactionInputDirectory() {
		return baseConfig.getTransactionInputDirectory();
	}
	
	public File getWorkInProgressDirectory() {
		return baseConfig.getWorkInProgressDirectory();
	}
	
	public long getMaxConnectWaitTime() {
		return baseConfig.getMaxConnectWaitTime();
	}
	
	public long getMaxTransactionWaitTime() {
		return baseConfig.getMaxTransactionWaitTime();
	}
	
	public List<BatchWindowDescriptor> getBatchWindowDescriptors() {
		return baseConfig.getBatchWindowDescriptors();
	}

}

package com.ralnoro.finance.fraud.analysis.netty;

import com.ralnoro.finance.fraud.analysis.components.IConfigAdapter;
import com.ralnoro.finance.fraud.analysis.components.IConfigurable;
import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;

/**
 * Adapter of the configuration of a Netty server: whether it runs, and on which host and port.
 */
public abstract class AbstractNettyConfigAdapter extends IConfigAdapter {

	private final IConfigurable config;

	public AbstractNettyConfigAdapter(IConfigurable config) {
		this.config = config;
	}

	public String getHost() {
		return ((ApplicationConfig.PortSection) config).getHost();
	}

	public int getPort() {
		return ((ApplicationConfig.PortSection) config).getPort();
	}
}

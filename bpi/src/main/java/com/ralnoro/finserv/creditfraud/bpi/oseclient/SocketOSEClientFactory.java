package com.ralnoro.finserv.creditfraud.bpi.oseclient;

import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;

/**
 * Returns an instance of an <code>SocketOSEClient</code> based on configuration details: host name and port number.
 * 
 */
public class SocketOSEClientFactory extends OSEClientFactory {

	@Override
	public OSEClient newOSEClient() throws ConfigurationException {
		// Each call returns a new client that has read its settings from the BPI configuration but
		// is not yet connected; the caller must call connect().
		OSEClient oseClient = new SocketOSEClient();
		return oseClient;
	}

}

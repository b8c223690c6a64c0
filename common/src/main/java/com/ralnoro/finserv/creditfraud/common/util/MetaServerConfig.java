/*
 * Holds one metadata server's host and port, fixed at construction. Two configs are equal when the
 * ports match and the host names match ignoring case.
 */
package com.ralnoro.finserv.creditfraud.common.util;

/**
 * Host and port of one metadata server.
 */
public class MetaServerConfig {

	private final String _hostName;
	private final int _port;

	public MetaServerConfig(String hostName, int port) {
		_hostName = hostName;
		_port = port;
	}

	/**
	 * Spaces around the port are trimmed, so " 8561 " gives 8561. A non-numeric port throws
	 * NumberFormatException.
	 */
	public MetaServerConfig(String hostName, String port) {
		this(hostName, Integer.parseInt(port.trim()));
	}

	public String getHostName() {
		return _hostName;
	}

	public int getPort() {
		return _port;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MetaServerConfig)) {
			return false;
		}
		MetaServerConfig c = (MetaServerConfig) o;
		return _port == c._port && (_hostName == null ? c._hostName == null : _hostName.equalsIgnoreCase(c._hostName));
	}

	@Override
	public int hashCode() {
		// The host is lowercased so hosts that equal each other ignoring case hash alike.
		return (_hostName == null ? 0 : _hostName.toLowerCase().hashCode()) * 31 + _port;
	}

	@Override
	public String toString() {
		return _hostName + ":" + _port;
	}
}

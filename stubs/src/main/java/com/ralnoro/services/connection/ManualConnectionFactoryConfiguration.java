/*
 * Stand-in for the platform's com.ralnoro.services.connection.ManualConnectionFactoryConfiguration:
 * connection settings naming one server directly.
 */
package com.ralnoro.services.connection;

public class ManualConnectionFactoryConfiguration {
    private final BridgeServer server;

    public ManualConnectionFactoryConfiguration(BridgeServer server) {
        this.server = server;
    }

    public BridgeServer getServer() {
        return server;
    }
}

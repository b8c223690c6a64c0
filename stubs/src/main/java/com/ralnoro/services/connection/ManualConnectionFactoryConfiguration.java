/*
 * Stand-in for the platform's com.ralnoro.services.connection.ManualConnectionFactoryConfiguration:
 * connection settings naming one server directly.
 */
package com.ralnoro.services.connection;

public class ManualConnectionFactoryConfiguration extends ConnectionFactoryConfiguration {
    private final BridgeServer server;

    private Puddle puddle;

    public ManualConnectionFactoryConfiguration(BridgeServer server) {
        this.server = server;
    }

    /** Settings naming a pool of servers and the logins allowed on them. */
    public ManualConnectionFactoryConfiguration(Puddle puddle) {
        this.puddle = puddle;
        Server[] servers = puddle.getCluster().getServers();
        this.server = servers.length > 0 && servers[0] instanceof BridgeServer ? (BridgeServer) servers[0] : null;
    }

    public Puddle getPuddle() {
        return puddle;
    }

    public BridgeServer getServer() {
        return server;
    }
}

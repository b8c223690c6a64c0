/*
 * Stand-in for the platform's com.ralnoro.services.connection.Cluster: a group of equivalent servers.
 */
package com.ralnoro.services.connection;

public abstract class Cluster {
    private final Server[] servers;

    protected Cluster(Server[] servers) {
        this.servers = servers;
    }

    public Server[] getServers() {
        return servers;
    }

    public String toString() {
        return getClass().getSimpleName() + java.util.Arrays.toString(servers);
    }
}

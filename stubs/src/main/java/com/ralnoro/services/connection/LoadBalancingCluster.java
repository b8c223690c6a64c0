/*
 * Stand-in for the platform's com.ralnoro.services.connection.LoadBalancingCluster: servers that
 * share the connections.
 */
package com.ralnoro.services.connection;

public class LoadBalancingCluster extends Cluster {
    public LoadBalancingCluster(Server[] servers) {
        super(servers);
    }
}

/*
 * Stand-in for the platform's com.ralnoro.services.connection.platform.PlatformConnectionFactoryConfiguration:
 * connection settings taken from a logical server of the metadata repository.
 */
package com.ralnoro.services.connection.platform;

import com.ralnoro.services.connection.ConnectionFactoryConfiguration;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

public class PlatformConnectionFactoryConfiguration extends ConnectionFactoryConfiguration {
    private final LogicalServerInterface logicalServer;

    public PlatformConnectionFactoryConfiguration(LogicalServerInterface logicalServer) {
        this.logicalServer = logicalServer;
    }

    public LogicalServerInterface getLogicalServer() {
        return logicalServer;
    }

    public String describe() {
        return "logical server " + logicalServer.getName();
    }
}

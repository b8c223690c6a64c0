/*
 * Stand-in for the platform's com.ralnoro.services.connection.ConnectionFactoryConfiguration: the
 * settings a connection factory is made from.
 */
package com.ralnoro.services.connection;

public abstract class ConnectionFactoryConfiguration {

    /** The servers this configuration names, for messages. */
    public String describe() {
        if (this instanceof ManualConnectionFactoryConfiguration) {
            ManualConnectionFactoryConfiguration manual = (ManualConnectionFactoryConfiguration) this;
            if (manual.getPuddle() != null) {
                return java.util.Arrays.toString(manual.getPuddle().getCluster().getServers());
            }
            return String.valueOf(manual.getServer());
        }
        return toString();
    }
}

/*
 * Stand-in for the platform's com.ralnoro.services.connection.ConnectionFactoryAdminInterface:
 * administration of a connection factory (destroy() ends it).
 */
package com.ralnoro.services.connection;

public interface ConnectionFactoryAdminInterface {
    void destroy();

    /** Ends the factory's connections; the stand-in factories hold none beyond destroy(). */
    default void shutdown() {
        destroy();
    }
}

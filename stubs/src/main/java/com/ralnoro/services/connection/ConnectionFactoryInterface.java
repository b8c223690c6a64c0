/*
 * Stand-in for the platform's com.ralnoro.services.connection.ConnectionFactoryInterface.
 */
package com.ralnoro.services.connection;

public interface ConnectionFactoryInterface {
    ConnectionInterface getConnection(TrustedPeerCredential credential) throws Exception;

    /** Administration of the factory; the stand-in holds nothing to release on destroy(). */
    default ConnectionFactoryAdminInterface getAdminInterface() {
        return new ConnectionFactoryAdminInterface() {
            public void destroy() {
            }
        };
    }
}

/*
 * Stand-in for the platform's com.ralnoro.services.connection.ConnectionFactoryInterface.
 */
package com.ralnoro.services.connection;

public interface ConnectionFactoryInterface {
    ConnectionInterface getConnection(TrustedPeerCredential credential) throws ConnectionFactoryException;

    /** Sign-in with a user and password; the stand-in server accepts any user and answers from its file. */
    default ConnectionInterface getConnection(String user, String password) throws ConnectionFactoryException {
        return getConnection(new TrustedPeerCredential());
    }

    /** Administration of the factory; the stand-in holds nothing to release on destroy(). */
    default ConnectionFactoryAdminInterface getAdminInterface() {
        return new ConnectionFactoryAdminInterface() {
            public void destroy() {
            }
        };
    }
}

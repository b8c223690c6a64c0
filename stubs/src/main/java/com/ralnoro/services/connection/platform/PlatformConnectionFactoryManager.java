/*
 * Stand-in for the platform's com.ralnoro.services.connection.platform.PlatformConnectionFactoryManager.
 * The servers of logical servers are compute servers, of which none runs here: each connection
 * attempt fails with ConnectionFactoryException naming the logical server.
 */
package com.ralnoro.services.connection.platform;

import com.ralnoro.services.connection.ConnectionFactoryConfiguration;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.PasswordCredential;
import com.ralnoro.services.connection.TrustedPeerCredential;
import com.ralnoro.services.user.UserContextInterface;

public class PlatformConnectionFactoryManager {

    public PlatformConnectionFactoryInterface getPlatformFactory(final ConnectionFactoryConfiguration config) {
        // The user-and-password getConnection is not overridden here; the interface default
        // ignores both and calls the trusted-peer overload, so it fails the same way.
        return new PlatformConnectionFactoryInterface() {
            private ConnectionFactoryException none() {
                return new ConnectionFactoryException("No compute server available for " + config.describe());
            }

            public ConnectionInterface getConnection(TrustedPeerCredential credential) throws ConnectionFactoryException {
                throw none();
            }

            public ConnectionInterface getConnection(PasswordCredential credential) throws ConnectionFactoryException {
                throw none();
            }

            public ConnectionInterface getConnection(UserContextInterface userContext) throws ConnectionFactoryException {
                throw none();
            }
        };
    }
}

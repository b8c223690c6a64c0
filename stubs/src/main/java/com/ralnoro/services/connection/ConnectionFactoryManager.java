/*
 * Stand-in for the platform's com.ralnoro.services.connection.ConnectionFactoryManager. The only
 * server the stand-in connects to is the metadata server, answered in this process by
 * LocalMetadataServer (logins from a local file, see there).
 */
package com.ralnoro.services.connection;

public class ConnectionFactoryManager {
    private final ConnectionResources resources = new ConnectionResources();

    public ConnectionFactoryManager() {
    }

    /** The threads the manager works with (see ConnectionResources). */
    public ConnectionResources getConnectionResources() {
        return resources;
    }

    public ConnectionFactoryInterface getFactory(final ManualConnectionFactoryConfiguration config) {
        return new ConnectionFactoryInterface() {
            public ConnectionInterface getConnection(TrustedPeerCredential credential) {
                final LocalMetadataServer server = new LocalMetadataServer(config.getServer());
                return new ConnectionInterface() {
                    public org.omg.CORBA.Object getObject() {
                        return server;
                    }

                    public void close() {
                    }
                };
            }
        };
    }

    /**
     * A factory for the servers of a configuration other than the metadata server, i.e. compute
     * (workspace) servers, also as a factory of servers defined in the metadata repository (reached
     * with the signed-in user's context). None runs here: each connection attempt fails with
     * ConnectionFactoryException naming the servers.
     */
    public ConnectionFactoryInterface getFactory(final ConnectionFactoryConfiguration config) throws ConnectionFactoryException {
        if (config instanceof ManualConnectionFactoryConfiguration
                && ((ManualConnectionFactoryConfiguration) config).getPuddle() == null) {
            return getFactory((ManualConnectionFactoryConfiguration) config);
        }
        return new com.ralnoro.services.connection.platform.PlatformConnectionFactoryInterface() {
            public ConnectionInterface getConnection(TrustedPeerCredential credential) throws ConnectionFactoryException {
                throw new ConnectionFactoryException("No compute server available at " + config.describe());
            }

            public ConnectionInterface getConnection(String user, String password) throws ConnectionFactoryException {
                throw new ConnectionFactoryException("No compute server available at " + config.describe());
            }

            public ConnectionInterface getConnection(PasswordCredential credential) throws ConnectionFactoryException {
                throw new ConnectionFactoryException("No compute server available at " + config.describe());
            }

            public ConnectionInterface getConnection(com.ralnoro.services.user.UserContextInterface userContext)
                    throws ConnectionFactoryException {
                throw new ConnectionFactoryException("No compute server available at " + config.describe());
            }
        };
    }
}

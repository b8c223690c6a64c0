/*
 * Stand-in for the platform's com.ralnoro.services.connection.platform.PlatformConnectionFactoryInterface:
 * a connection factory for a server defined in the metadata repository.
 */
package com.ralnoro.services.connection.platform;

import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionFactoryInterface;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.PasswordCredential;
import com.ralnoro.services.user.UserContextInterface;

public interface PlatformConnectionFactoryInterface extends ConnectionFactoryInterface {
    ConnectionInterface getConnection(PasswordCredential credential) throws ConnectionFactoryException;

    ConnectionInterface getConnection(UserContextInterface userContext) throws ConnectionFactoryException;
}

/*
 * Stand-in for the platform's com.ralnoro.services.connection.Server: the address of a server.
 */
package com.ralnoro.services.connection;

public interface Server {
    String getHost();

    int getPort();
}

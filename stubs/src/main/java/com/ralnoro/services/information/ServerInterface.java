/*
 * Stand-in for the platform's com.ralnoro.services.information.ServerInterface: a metadata server.
 */
package com.ralnoro.services.information;

public interface ServerInterface {
    String getHost();

    int getPort();

    String getDomain();
}

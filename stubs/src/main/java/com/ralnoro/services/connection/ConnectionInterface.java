/*
 * Stand-in for the platform's com.ralnoro.services.connection.ConnectionInterface: an open
 * connection to a platform server, whose remote object is reached through getObject().
 */
package com.ralnoro.services.connection;

public interface ConnectionInterface {
    org.omg.CORBA.Object getObject();

    void close();
}

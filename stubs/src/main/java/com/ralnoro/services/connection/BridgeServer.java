/*
 * Stand-in for the platform's com.ralnoro.services.connection.BridgeServer: the address of a
 * platform server (class id, host, port).
 */
package com.ralnoro.services.connection;

public class BridgeServer implements Server {
    private final String classId;
    private final String host;
    private final int port;

    public BridgeServer(String classId, String host, int port) {
        this.classId = classId;
        this.host = host;
        this.port = port;
    }

    public String getClassID() {
        return classId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        return host + ":" + port;
    }
}

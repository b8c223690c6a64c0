/*
 * Stand-in for the platform's com.ralnoro.metadata.remote.MdFactoryImpl: keeps one connection.
 */
package com.ralnoro.metadata.remote;

public class MdFactoryImpl implements MdFactory {
    private MdOMRConnection connection;

    public MdFactoryImpl(boolean debug) {
    }

    public MdFactoryImpl() {
    }

    public MdOMIUtil getOMIUtil() {
        return new MdOMIUtil();
    }

    public MdObjectStore createObjectStore() {
        return new MdObjectStore();
    }

    public MdOMRConnection getConnection() {
        if (connection == null) {
            connection = new MdOMRConnection();
        }
        return connection;
    }

    public void closeOMRConnection() {
        if (connection != null) {
            connection.setCMRHandle(null);
        }
        connection = null;
    }

    public void dispose() {
        closeOMRConnection();
    }
}
